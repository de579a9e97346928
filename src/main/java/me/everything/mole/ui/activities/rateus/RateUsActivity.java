/*
 * Shows the rating dialog and receives the rating back through RatingListener. It then opens
 * either the store page or a feedback email and finishes itself.
 */
package me.everything.mole.ui.activities.rateus;

import android.os.Bundle;
import android.util.Log;
import android.widget.RatingBar;

import me.everything.mole.ui.activities.BaseMoleActivity;
import me.everything.mole.ui.dialogs.RateUsDialog;

import unnamed.IntentUtils;
import unnamed.RatingListener;

/**
 * Host of the rate-us dialog opened from the drawer and from the reminder notification. It has no
 * screen of its own: the dialog's cancel and a rating both end it.
 */
public class RateUsActivity extends BaseMoleActivity implements RatingListener {

    private static final String TAG = RateUsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        // A recreated activity gets its dialog back from the fragment manager.
        if (savedInstanceState == null) {
            RateUsDialog.newInstance().show(getFragmentManager(), "rate_us");
        }
    }

    /**
     * Same outcome as the main screen's rating: 4 and up opens the store page, lower opens a
     * feedback email.
     */
    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // The threshold is inclusive: 4.0 opens the store and 3.5 opens the email. fromUser is not
        // checked.
        if (rating >= 4) {
            IntentUtils.openAppInStore(this);
        } else {
            IntentUtils.sendFeedbackEmail(this);
        }
        // Ends this host after either choice, so the user returns to the screen that opened it.
        finish();
    }
}
