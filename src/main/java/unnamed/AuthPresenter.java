package unnamed;

import android.animation.Animator;
import android.util.Log;

import com.digits.sdk.android.DigitsAuthCallback;
import com.digits.sdk.android.DigitsCore;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.PhoneSession;
import com.digits.sdk.android.SessionHolder;
import com.digits.sdk.android.SessionToken;
import com.splunk.mint.Mint;

import me.everything.mole.application.MoleApplication;
import me.everything.mole.enums.Gender;
import me.everything.mole.exceptions.MoleException;
import me.everything.mole.exceptions.digits.DigitsPhoneVerificationException;
import me.everything.mole.ui.activities.registration.AuthenticationStatus;

public class AuthPresenter implements Animator.AnimatorListener{

    private static final String TAG = AuthPresenter.class.getSimpleName();
    private final DigitsAuthCallback digitsCallback = new DigitsAuthCallback() {
        @Override
        public void success(PhoneSession digitsSession, String phone) {
            Log.d(TAG, "DigitsAuthCallback() success() [digitsSession=" + digitsSession
                    + ", phone=" + phone + "]");
            AnalyticsHelper.getInstance().trackPhoneVerified(true);
            MoleApplication application = MoleApplication.getInstance();
            // An empty phone after successful verification is treated as a broken state. The
            // session is cleared and the flow restarts as a new user.
            if (!StringUtils.isEmpty(phone)) {
                PreferencesManager manager = application.getManager();
                manager.setPhoneNumber(phone);
                application.getStore().post(new AuthStatusResponse(this, AuthenticationStatus.USER_PHONE_VERIFIED));
            } else {
                // Clear session to try to start over
                clearUserSession();
                application.getStore().post(new AuthStatusResponse(this,AuthenticationStatus.NEW_USER));

            }
        }

        @Override
        public void failure(DigitsException e) {
            AnalyticsHelper.getInstance().trackPhoneVerified(false);
            // The verification error is wrapped so the report carries this context. Listeners then
            // get a failed SuccessStatusResponse rather than an auth status.
            DigitsPhoneVerificationException me = new DigitsPhoneVerificationException("[AuthCallback] phone verification error", e);
            Mint.logException(me);
            Log.e(TAG, "DigitsAuthCallback() failure [e=" + me + "]");
            handleVerificationFailure();

        }
    };
    private final ResultCallback<ParseModels.UserObject> registrationCallback = new ResultCallback<ParseModels.UserObject>() {
        @Override
        public void onSuccess(ParseModels.UserObject result) {
            // Registration from registerUser is always reported as manual.
            handleRegistrationSuccess(result, true);

        }

        @Override
        public void onError(MoleException error) {
            handleRegistrationFailure(true);
        }
    };

    public DigitsAuthCallback getDigitsCallback(){
        return digitsCallback;
    }

    /**
     * Clears user session, i.e. all stored information about the user.
     */
    void clearUserSession() {
        MoleApplication application = MoleApplication.getInstance();
        PreferencesManager dataManager = application.getManager();
        // The stored user object is cleared before the verification session, so both are empty
        // before any status is posted.
        dataManager.setUser(null);
        clearDigitsSession();
    }

    public void registerUser(String name, Gender gender){
        ParseController.registerNewUser(name, gender, registrationCallback);
    }

    private void handleRegistrationSuccess(final ParseModels.UserObject userObj, boolean isManual){
        Log.d(TAG, "handleRegistrationSuccess()");
        AnalyticsHelper.getInstance().trackRegistrationDone(true, isManual, userObj.getGender());
        MoleApplication application = MoleApplication.getInstance();
        IntentUtils.setSendToMoleEnabled(application, true);
        application.getManager().setUser(userObj);
        application.getStore().post(new AuthStatusResponse(this, AuthenticationStatus.USER_REGISTER_SUCCESS));
    }

    private void handleRegistrationFailure(boolean isManual){
        Log.d(TAG, "handleRegistrationFailure()");
        AnalyticsHelper.getInstance().trackRegistrationDone(false, isManual, null);
        clearUserSession();
        MoleApplication application = MoleApplication.getInstance();
        application.getStore().post(new AuthStatusResponse(this, AuthenticationStatus.USER_REGISTER_FAILURE));

    }

    private void handleVerificationFailure(){
        clearUserSession();
        MoleApplication application = MoleApplication.getInstance();
        application.getStore().post(new SuccessStatusResponse(this, false));
    }

    private void clearDigitsSession() {
        Log.d(TAG, "clearDigitsSession()");
        // Without a holder there is nothing to clear, and the stored user object has already been
        // dropped.
        SessionHolder<PhoneSession> digitsSessionHolder = DigitsCore.getSessionHolder();
        if (digitsSessionHolder == null) {
            Log.w(TAG, ">>> no session manager");
            return;
        }
        PhoneSession session = digitsSessionHolder.getSession();
        if (session != null) {
            SessionToken authToken = session.getAuthToken();
            if (authToken != null) {
                // Expiry is only logged. The session is cleared whether or not the token has
                // expired.
                boolean isExpired = authToken.isExpired();
                Log.d(TAG, ">>> auth token expired=" + isExpired);
            }
            // Clear user session
            digitsSessionHolder.clear();
        }
    }

    private void checkLoginState(){
        MoleApplication application = MoleApplication.getInstance();
        // isRegisteredUser decides between resuming and restarting. A user who is not logged in gets a
        // full session wipe before NEW_USER is posted.
        if(application.getManager().isRegisteredUser()) {
            Log.d(TAG, ">>> logged in user");
            MoleApplication.getInstance().getStore().post(new AuthStatusResponse(this, AuthenticationStatus.LOGGED_IN_USER));
        } else {
            Log.w(TAG, ">>> non registered user with empty phone - send to register");
            // Unexpected error, user not set properly
            // Clear session to try to start over
            clearUserSession();
            application.getStore().post(new AuthStatusResponse(this, AuthenticationStatus.NEW_USER));
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Animation end callback will result in one of 3 next stages:
        // 1. No SIM card
        // 2. No network connection
        // 3. Login flow
        Log.d(TAG, "MyAnimatorListenerAdapter::onAnimationEnd()");
        MoleApplication application = MoleApplication.getInstance();
        if (!DeviceInfo.hasSimCard(application)) {
            Log.d(TAG, ">>> no SIM card");
            MoleApplication.getInstance().getStore().post(new AuthStatusResponse(this, AuthenticationStatus.NO_SIM));
            return;
        }

        if (!NetworkUtils.isConnected(application)) {
            // No connectivity, notify user
            Log.d(TAG, ">>> no connectivity");
            MoleApplication.getInstance().getStore().post(new AuthStatusResponse(this, AuthenticationStatus.NO_CONNECTION));
            return;
        }
        checkLoginState();
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
