package unnamed;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType;
import com.google.i18n.phonenumbers.Phonenumber;
import com.splunk.mint.Mint;

import me.everything.mole.exceptions.PhoneNumberUtilsException;

public class PhoneNumberUtils {

    private final static String logTag = PhoneNumberUtils.class.getSimpleName();

    /**
     * Converts input (if mobile phone number) to E164 format.
     * @param input request phone number
     * @param countryIso region code used for parsing
     * @return The E164 normalized phone number as a String, or null if parsing was unsuccessful or if number is not determined as mobile phone number
     */
    public static String toE164IfMobile(String input, String countryIso) {
        String r = null;

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        Mint.leaveBreadcrumb("[PhoneNumberUtils] countryCode=" + countryIso);
        Phonenumber.PhoneNumber phoneNumber;
        try {
            // countryIso is the default region for numbers without a leading "+". A parse failure
            // gives null.
            phoneNumber = phoneNumberUtil.parse(input, countryIso);
        } catch (NumberParseException e) {
            return null;
        }

        PhoneNumberType nt = phoneNumberUtil.getNumberType(phoneNumber);
        Mint.leaveBreadcrumb("[PhoneNumberUtils] numberType=" + nt);
        // FIXED_LINE_OR_MOBILE counts too, since some regions can't tell the two apart. Any other
        // type leaves r null.
        if (PhoneNumberType.MOBILE.equals(nt) || PhoneNumberType.FIXED_LINE_OR_MOBILE.equals(nt)) {
            r = StringUtils.sanitize(phoneNumberUtil.format(phoneNumber, PhoneNumberFormat.E164));

            if (StringUtils.isEmpty(r)) {
                Mint.logException(new PhoneNumberUtilsException("[PhoneNumberUtils] E164 phone is null/empty"));
            }
        }

        return r;
    }

    /**
     * Removes most common phone number formatting chars
     */
    public static String stripFormatting(String formattedNumber) {
        // Null or empty input is returned unchanged. "+" is removed as well, so "+1 (555)
        // 010-0000" gives "15550100000". Dots and other characters stay.
        String r = formattedNumber;

        if (!StringUtils.isEmpty(r)) {
            r = r.replace(" ", "");
            r = r.replace("-", "");
            r = r.replace("(", "");
            r = r.replace(")", "");
            r = r.replace("+", "");
        }

        return r;
    }
}
