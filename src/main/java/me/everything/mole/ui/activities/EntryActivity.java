/*
 * Entry screen that decides where the app goes at launch. Each resume checks for a SIM card and a
 * connection, then asks for the country code. The answer comes back as an event through the
 * application store, which is registered in onResume and unregistered in onPause. Once a country
 * code arrives, an unregistered user goes to registration, and a registered user is checked
 * against the server before the main flow or registration starts. Results from the screens it
 * launches are handled in onActivityResult, which can finish this activity or start the main flow.
 */
package me.everything.mole.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;

import me.everything.mole.R;
import me.everything.mole.application.MoleApplication;
import me.everything.mole.exceptions.MoleException;
import me.everything.mole.services.ContactsSyncService;
import me.everything.mole.services.CountryCodeService;
import me.everything.mole.services.SocialGraphService;

import unnamed.CountryCodeEvent;
import unnamed.DebugFlags;
import unnamed.DeviceInfo;
import unnamed.EmptyEvent;
import unnamed.IntentUtils;
import unnamed.NetworkUtils;
import unnamed.ParseController;
import unnamed.ResultCallback;

public class EntryActivity extends BaseMoleActivity {

    private static final String TAG = EntryActivity.class.getSimpleName();

    //region Fields: Private

    private ProgressBar loadingBar;
    private TextView messageView;

    /**
     * Set when the permissions result has started the main flow, so the resume that follows the
     * result does not route again and show the permissions screen a second time.
     */
    private boolean mainFlowStarted;

    //endregion

    // region Activity Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState){
        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.entry_layout);

        loadingBar = (ProgressBar)findViewById(R.id.loader);
        messageView = (TextView)findViewById(R.id.txtEntryMessage);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

        // Facebook Analytics
        AppEventsLogger.activateApp(this);

        // Registration happens before the finishing and flag checks, so every onResume is matched
        // by the unregister in onPause.
        MoleApplication.getInstance().getStore().register(this);

        // is activity running before finished?
        if(this.isFinishing()) {
            return;
        }

        // The flag is cleared here, so only the first resume after the permissions result is
        // skipped; any later resume routes again from the top.
        if (mainFlowStarted) {
            mainFlowStarted = false;
            return;
        }

        // The SIM check takes precedence: with no SIM and no connection, only the no_sim message
        // is shown.
        boolean isPhoneOk = DeviceInfo.hasSimCard(this);
        boolean isConnectionOk = NetworkUtils.isConnected(this);

        if (!isPhoneOk) {
            Log.w(TAG, ">>> no sim card, cannot move on!");
            this.hideProgress();
            this.showMessage(this.getString(R.string.no_sim));
        } else if (!isConnectionOk) {
            Log.w(TAG, ">>> no connection, cannot move on!");
            this.hideProgress();
            this.showMessage(this.getString(R.string.no_connection));
        } else {
            this.hideMessage();
            this.showProgress();

            // Get the country code
            CountryCodeService.requestCountryCode(this);
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();

        // Facebook Analytics
        AppEventsLogger.deactivateApp(this);

        MoleApplication.getInstance().getStore().unregister(this);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    // endregion

    // region Activity Result

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult()");

        switch (requestCode) {
            case 99:
                // Any other result for request 99 leaves this activity open, and its next onResume
                // runs the checks again.
                if (resultCode == 800) {
                    Log.d(TAG, ">>> REQUEST_CODE_MAIN result RESULT_CODE_EXIT");
                    this.finish();
                }
                break;

            case 100:
                // RESULT_OK does nothing here; the resume that follows repeats the country-code
                // request and routing.
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, ">>> REQUEST_CODE_REGISTER result RESULT_OK");
                } else {
                    // cannot move on without registration
                    Log.d(TAG, ">>> REQUEST_CODE_REGISTER result RESULT_CANCEL");
                    this.finish();
                }
                break;
            case 105:
                if (resultCode == 800) {
                    Log.d(TAG, ">>> REQUEST_CODE_PERMISSIONS result RESULT_CODE_EXIT");
                    // The flag is set before the main activity is started, so the onResume that
                    // follows this result returns early instead of routing a second time.
                    mainFlowStarted = true;
                    ContactsSyncService.startSync(this.getApplicationContext());
                    SocialGraphService.scheduleSync(this.getApplicationContext());
                    IntentUtils.startMainActivity(this, getIntent());
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // endregion

    // region onNewIntent

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent()");
        super.onNewIntent(intent);

        // replace the old intent with the new one
        this.setIntent(intent);
    }

    // endregion

    //region Events

    public void onEventMainThread(CountryCodeEvent event){

        // A failed lookup shows an error and stops; nothing is retried until the activity resumes
        // again.
        if(!event.isSuccess()) {
            showCountryCodeError();
            return;
        }

        handleCountryCode(event.getFetchSource());
    }

    /**
     * An EmptyEvent is handled the same way as a failed country-code lookup.
     */
    public void onEventMainThread(EmptyEvent event){
        showCountryCodeError();
    }

    //endregion


    // region UI

    private void handleCountryCode(CountryCodeService.FetchSource source){

        this.hideProgress();

        // The source is used only for logging; all four values continue along the same path below.
        switch (source) {
            case EVME_API:
                Log.d(TAG, ">>> success get country code from EVME_API");
                break;
            case IP_API:
                Log.d(TAG, ">>> success get country code from IP_API");
                break;
            case DEVICE:
                Log.d(TAG, ">>> success get country code from DEVICE");
                break;
            case PREFS:
                Log.d(TAG, ">>> success get country code from PREFS");
                break;
        }

        // if the user is not registered from a previous run, start registration
        if (!MoleApplication.getInstance().getManager().isRegisteredUser()) {
            Log.d(TAG, ">>> user not registered, starting registration flow");
            IntentUtils.startRegistrationActivity(this);

        } else {
            Log.d(TAG, ">>> check user registered on server...");

            // check if user is registered on server
            ParseController.checkRegisteredOnParse(MoleApplication.getInstance().getManager().getPhoneNumber(), new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean value) {
                    // user registered on server, start main
                    if (value) {
                        Log.d(TAG, ">>> user is registered on server, start main flow");
                        // With skipSync set, this branch opens the permissions screen instead. The
                        // sync and main-activity steps in the else branch also appear in the 105
                        // result branch of onActivityResult.
                        if (DebugFlags.skipSync) {
                            IntentUtils.startPermissionsActivity(EntryActivity.this, getIntent());
                        } else {
                            ContactsSyncService.startSync(EntryActivity.this.getApplicationContext());
                            SocialGraphService.scheduleSync(EntryActivity.this.getApplicationContext());
                            IntentUtils.startMainActivity(EntryActivity.this, getIntent());
                        }

                    // user unknown on server, register again
                    } else {
                        Log.d(TAG, ">>> user not registered on server, starting registration flow");
                        IntentUtils.startRegistrationActivity(EntryActivity.this);
                        // A user the server does not know is sent to registration, and the locally
                        // held user is set to null.
                        MoleApplication.getInstance().getManager().setUser(null);
                    }
                }

                // Any failure of the check is handled like an unknown user: registration starts
                // and the user is reset, with no retry of the server call.
                @Override
                public void onError(MoleException e) {
                    // treat the user as not registered on server, register again
                    Log.d(TAG, ">>> user not registered on server, starting registration flow");
                    IntentUtils.startRegistrationActivity(EntryActivity.this);
                    MoleApplication.getInstance().getManager().setUser(null);
                }
            });
        }
    }

    /**
     * There is no retry control here; the checks and the country-code request run again on the
     * next onResume.
     */
    private void showCountryCodeError(){
        hideProgress();
        showMessage(this.getString(R.string.country_code_failed));
    }

    /**
     * These helpers depend on the views looked up in onCreate. GONE removes a view from the layout
     * rather than only hiding it.
     */
    private void showProgress() {
        loadingBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        loadingBar.setVisibility(View.GONE);
    }

    private void showMessage(String message){
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
    }

    private void hideMessage(){
        messageView.setVisibility(View.GONE);
    }

    // endregion
}
