/*
 * Null-tolerant string checks and clean-up shared across the app.
 */
package unnamed;

import android.widget.EditText;

public class StringUtils {

    /**
     * @return true for null and for ""
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * @return true for null, "" and text made only of whitespace
     */
    public static boolean isBlank(String s) {
        // trim drops every character up to U+0020 from both ends, so "  \t" counts as blank.
        return s == null || s.trim().length() == 0;
    }

    /**
     * Keeps only the digits and the "+", so an E.164 number stays E.164. Null stays null.
     */
    public static String sanitize(String s) {
        // Every other character is dropped; for example, "+1 (555) 010-0000" gives "+15550100000".
        // A "+" in the middle is kept as well.
        return s == null ? null : s.replaceAll("[^0-9+]", "");
    }

    /**
     * The field's current text as a plain string.
     */
    public static String getText(EditText field) {
        return field.getText().toString();
    }
}
