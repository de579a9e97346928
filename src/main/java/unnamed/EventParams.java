/*
 * Static builders for the string-keyed parameter maps attached to events, grouped by subject in
 * nested classes, plus a helper that prefixes keys. Each builder returns a new HashMap. List
 * inputs such as receivers or contacts become one JSON string. These builders call
 * MoleApplication.getInstance() and use its JSON helper for that.
 */
package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.everything.mole.application.MoleApplication;
import me.everything.mole.database.Moler;

public class EventParams {

    public static final class ImageParams {

        public static Map<String, String> forImageGuid(String guid) {
            Map<String, String> params = new HashMap<>(1);
            params.put("image_guid", guid);
            return params;
        }
    }

    public static final class ShareParams {

        public static Map<String, String> forShare(String senderObjectId,
                                                   String senderName,
                                                   String senderPhone,
                                                   List<Moler> receivers,
                                                   String mediaUrl,
                                                   String mediaCaption) {
            // Uses default capacity, since six entries are added. A null argument becomes a null
            // map value.
            Map<String, String> params = new HashMap<>();
            params.put("sender_object_id", senderObjectId);
            params.put("sender_name", senderName);
            params.put("sender_phone", senderPhone);
            // The receiver list is flattened to one string by the application's JSON helper.
            params.put("friends_list", MoleApplication.getInstance().getJsonHelper().toJson(receivers));
            params.put("image_url", mediaUrl);
            params.put("image_caption", mediaCaption);
            return params;
        }

    }

    public static final class ContactsParams {
        public static Map<String, String> forContacts(List<ParseModels.RemoteContact> contacts) {
            Map<String, String> params = new HashMap<>(1);
            // The whole contacts list becomes one JSON string under the key contacts.
            params.put("contacts", MoleApplication.getInstance().getJsonHelper().toJson(contacts));
            return params;
        }
    }

    public static final class KeyPrefixer {
        /**
         * Prepends f_ to the key, e.g. gender becomes f_gender. A null baseKey gives f_null,
         * because StringBuilder appends null as that text.
         */
        public static String prefixedKey(final String baseKey) {
            StringBuilder sb = new StringBuilder();
            sb.append("f_");
            sb.append(baseKey);
            return sb.toString();
        }
    }

    public static final class PhoneParams {
        public static Map<String, String> forPhoneNumber(String phoneNumber) {
            Map<String, String> params = new HashMap<>(1);
            params.put("phone_number", phoneNumber);
            return params;
        }
    }

}
