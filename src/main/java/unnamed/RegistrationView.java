package unnamed;

import com.digits.sdk.android.DigitsAuthCallback;

import me.everything.mole.enums.Gender;

/**
 * Screen contract the registration presenter drives with loading, phone and gender state.
 */
public interface RegistrationView {
    void showLoading();

    void showPhone(String phone);

    void showGender(Gender gender);

    void hideLoading();

    void showNameAndPhone(String firstName, String phone);

    DigitsAuthCallback getDigitsCallback();
}
