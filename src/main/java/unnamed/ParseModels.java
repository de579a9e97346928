package unnamed;

import android.net.Uri;
import android.os.Bundle;

import com.google.gson.annotations.SerializedName;
import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.List;
import java.util.Random;

import me.everything.mole.database.Moler;

@SuppressWarnings("UnusedDeclaration")
public class ParseModels {

    /**
     * Filled from either a Bundle or a Uri using the same keys. A missing key leaves its field
     * null.
     */
    public static class ImageShareInfo {

        private String senderObjectId;
        private String senderName;
        private String senderPhone;
        private String imageUrl;
        private String imageGuid;
        private String imageCaption;

        public ImageShareInfo(Bundle b) {
            senderObjectId = b.getString("sender_object_id");
            senderName = b.getString("sender_name");
            senderPhone = b.getString("sender_phone");
            imageUrl = b.getString("image_url");
            imageGuid = b.getString("image_guid");
            imageCaption = b.getString("image_caption");
        }

        /**
         * getQueryParameter returns the decoded value, or null when the parameter is absent.
         */
        public ImageShareInfo(final Uri data) {
            senderObjectId = data.getQueryParameter("sender_object_id");
            senderName = data.getQueryParameter("sender_name");
            senderPhone = data.getQueryParameter("sender_phone");
            imageUrl = data.getQueryParameter("image_url");
            imageGuid = data.getQueryParameter("image_guid");
            imageCaption = data.getQueryParameter("image_caption");
        }

        public String getSenderObjectId() {
            return senderObjectId;
        }

        public String getSenderName() {
            return senderName;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String url) {
            imageUrl = url;
        }

        public String getImageGuid() {
            return imageGuid;
        }

        public String getImageCaption() {
            return imageCaption;
        }

        public String getSenderPhone() {
            return senderPhone;
        }
    }

    /**
     * Every field comes from the Bundle and is null when its key is missing; this includes molers.
     */
    public static class PushMessage {

        private String senderName;
        private String senderPhone;
        private String imageUrl;
        private List<Moler> molers;
        private String imageCaption;

        public PushMessage(Bundle bundle) {
            this.senderName = bundle.getString("sender_name");
            this.senderPhone = bundle.getString("sender_phone");
            this.imageUrl = bundle.getString("image_url");
            //noinspection unchecked
            this.molers = bundle.getParcelableArrayList("molers");
            this.imageCaption = bundle.getString("image_caption");
        }

        public String getImageCaption() {
            return imageCaption;
        }

        public List<Moler> getMolers() {
            return molers;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getSenderName() {
            return senderName;
        }

        public String getSenderPhone() {
            return senderPhone;
        }
    }

    /**
     * label is transient and kept locally. pick() goes through a per-instance cache, so repeated
     * calls on one contact share that cache.
     */
    public static class RemoteContact implements WeightedItem {

        @SerializedName("name")
        public String name;
        @SerializedName("phone")
        public String phone;
        @SerializedName("id")
        public String id;

        private transient String label;
        private RandomValueCache picker = new RandomValueCache();

        public RemoteContact() {
        }

        public void setLabel(String l) {
            label = l;
        }

        @Override
        public String getLabel() {
            return label;
        }

        /**
         * Remote contacts are never flagged or hidden; setFlagged ignores its argument.
         */
        @Override
        public boolean isFlagged() {
            return false;
        }

        @Override
        public void setFlagged(boolean flagged) {
            //noop
        }

        @Override
        public boolean isHidden() {
            return false;

        }

        /**
         * Non-users get the SMS invite button, never a selection.
         */
        @Override
        public boolean isSelectable() {
            return false;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int pick(Random random) {
            return picker.getRandomValue(random);
        }

        @Override
        public String getPhone() {
            return phone;
        }
    }

    /**
     * One name and phone entry of the social graph saved by saveSocialGraph.
     */
    public static class ContactPair {
        public ContactPair(String n, String p) {
            name = n;
            phone = p;
        }

        @SerializedName("n")
        public String name;
        @SerializedName("p")
        public String phone;
    }

    /**
     * Serialised to JSON and stored in the "graph" field of a MolerContacts object.
     */
    public static class ContactsPayload {
        @SuppressWarnings("CanBeFinal")
        @SerializedName("cntcts")
        public ContactPair[] contacts;

        public ContactsPayload() {
        }
    }

    @ParseClassName("MolerContacts")
    public static class MolerContactsObject extends ParseObject {
    }

    /**
     * Its class name must match the "MoleUserObject" queries in ParseController. Parse needs the
     * no-argument constructor to create subclass instances.
     */
    @ParseClassName("MoleUserObject")
    public static class UserObject extends ParseObject {

        public UserObject() {
        }

        /**
         * These keys are what the getters below and ParseController's fallbacks read back.
         */
        public UserObject(String phone, String name, String gender) {
            put("phone", phone);
            put("name", name);
            put("gender", gender);
        }

        public String getName() {
            return (String) get("name");
        }

        public String getPhone() {
            return (String) get("phone");
        }

        public String getGender() {
            return (String) get("gender");
        }
    }
}
