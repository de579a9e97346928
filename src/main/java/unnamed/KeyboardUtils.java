/*
 * Hides the on-screen keyboard through InputMethodManager, using any view in the window as the
 * window token.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    /**
     * Hides the soft keyboard shown for the window that holds view.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 puts no implicit-only restriction on the hide.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
