/*
 * Drives the registration screen through its steps by swapping fragments in one container. The
 * mascot splash hands control to the presenter, whose answers arrive on the main thread as store
 * events. Each AuthStatusResponse picks the next fragment, and a SuccessStatusResponse sends the
 * user back to phone verification. Fragments call back through the RegistrationView methods:
 * showPhone keeps the typed name, and showGender shows the loader and asks the presenter to
 * register with that name. Events reach the handlers only between onResume and onPause, the span
 * in which the activity is registered with the store.
 */
package me.everything.mole.ui.activities.registration;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.digits.sdk.android.DigitsAuthCallback;

import me.everything.mole.R;
import me.everything.mole.application.MoleApplication;
import me.everything.mole.enums.Gender;
import me.everything.mole.ui.activities.BaseMoleActivity;
import me.everything.mole.ui.fragments.DigitsButtonFragment;
import me.everything.mole.ui.fragments.GenderChooserFragment;
import me.everything.mole.ui.fragments.LoaderFragment;
import me.everything.mole.ui.fragments.RegistrationFormFragment;
import me.everything.mole.ui.views.MoleMascotView;

import unnamed.AnalyticsHelper;
import unnamed.AuthPresenter;
import unnamed.AuthStatusResponse;
import unnamed.RegistrationView;
import unnamed.SuccessStatusResponse;

/**
 * Registration: the mascot splash, then name, phone verification and gender, one fragment at a
 * time. AuthPresenter does the work and answers on the store; the activity ends with RESULT_OK
 * once the user is registered.
 */
public class RegistrationActivity extends BaseMoleActivity implements RegistrationView {

    private static final String TAG = RegistrationActivity.class.getSimpleName();

    /**
     * Created once in onCreate and used for the splash, the Digits callback and the final
     * registerUser call.
     */
    private AuthPresenter presenter;
    private MoleMascotView mascot;
    private TextView titleView;
    private TextView subtitleView;

    /**
     * Kept from the name step until the gender step registers the user.
     */
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_layout);

        mascot = (MoleMascotView) findViewById(R.id.mascot);
        titleView = (TextView) findViewById(R.id.title);
        subtitleView = (TextView) findViewById(R.id.subtitle);

        presenter = new AuthPresenter();
        // The presenter checks SIM, connection and login state when the splash ends.
        mascot.start(presenter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The onEventMainThread handlers receive store events only while registered, that is from
        // here until onPause.
        MoleApplication.getInstance().getStore().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MoleApplication.getInstance().getStore().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the mascot that onCreate started with the presenter.
        mascot.release();
    }

    private void showStep(Fragment fragment) {
        // Replace keeps exactly one step in the container, and nothing is added to the back stack,
        // so earlier steps are not kept behind the current one.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }

    private void showMessage(int messageRes) {
        Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show();
    }

    // region RegistrationView

    /**
     * The loader step, shown while the user is registered.
     */
    @Override
    public void showLoading() {
        showStep(LoaderFragment.newInstance(getString(R.string.become_a_mole), null));
    }

    /**
     * Each status that follows replaces the loader with its own step.
     */
    @Override
    public void hideLoading() {
    }

    @Override
    public void showPhone(String name) {
        Log.d(TAG, "showPhone()");
        AnalyticsHelper.getInstance().trackNameFilled();
        // The name fragment is replaced next, so the name is kept here until showGender passes it
        // to registerUser.
        this.name = name;
        showStep(DigitsButtonFragment.newInstance());
    }

    @Override
    public void showGender(Gender gender) {
        Log.d(TAG, "showGender() " + gender);
        AnalyticsHelper.getInstance().trackGenderSelected(gender);
        mascot.setGender(gender);
        // The loader replaces the gender chooser before registration starts; the
        // AuthStatusResponse that follows replaces the loader in turn.
        showLoading();
        presenter.registerUser(name, gender);
    }

    @Override
    public void showHeader(String title, String subtitle) {
        titleView.setText(title);
        subtitleView.setText(subtitle);
    }

    @Override
    public DigitsAuthCallback getDigitsCallback() {
        // Whoever starts Digits verification gets the presenter's callback, so the verification
        // result reaches the presenter, not the activity.
        return presenter.getDigitsCallback();
    }

    // endregion

    // region Events

    public void onEventMainThread(AuthStatusResponse response) {
        AuthenticationStatus status = response.getAuthStatus();
        Log.d(TAG, "onEventMainThread() " + status);
        // NEW_USER and every failure status show the name form, USER_PHONE_VERIFIED moves on to
        // gender, and a registered or already logged-in user ends the activity.
        switch (status) {
            case NEW_USER:
                showStep(RegistrationFormFragment.newInstance());
                break;
            case USER_PHONE_VERIFIED:
                showStep(GenderChooserFragment.newInstance());
                break;
            case USER_REGISTER_SUCCESS:
            case LOGGED_IN_USER:
                // Set before finish, so the activity that started this one receives RESULT_OK as
                // the sign that registration is done.
                setResult(Activity.RESULT_OK);
                finish();
                break;
            // The presenter has cleared the verified phone, so the retry starts from the name.
            case USER_REGISTER_FAILURE:
                showMessage(R.string.something_wrong);
                showStep(RegistrationFormFragment.newInstance());
                break;
            // A missing SIM and a missing connection share the same recovery: a short message,
            // then the name form, so the whole flow starts over.
            case NO_SIM:
                showMessage(R.string.no_sim);
                showStep(RegistrationFormFragment.newInstance());
                break;
            case NO_CONNECTION:
                showMessage(R.string.no_connection);
                showStep(RegistrationFormFragment.newInstance());
                break;
        }
    }

    /**
     * Only a failed phone verification is posted this way: the phone step is offered again.
     */
    public void onEventMainThread(SuccessStatusResponse response) {
        Log.d(TAG, "onEventMainThread() phone verification failed");
        showMessage(R.string.something_wrong);
        // Each failure builds a new phone-step fragment rather than reusing the old one.
        showStep(DigitsButtonFragment.newInstance());
    }

    // endregion
}
