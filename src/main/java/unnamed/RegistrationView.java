package unnamed;

import com.digits.sdk.android.DigitsAuthCallback;

import me.everything.mole.enums.Gender;

/**
 * Screen contract the registration presenter drives with loading, phone and gender state.
 */
public interface RegistrationView {
    void showLoading();

    void showPhone(String name);

    void showGender(Gender gender);

    void hideLoading();

    void showHeader(String title, String subtitle);

    DigitsAuthCallback getDigitsCallback();
}
