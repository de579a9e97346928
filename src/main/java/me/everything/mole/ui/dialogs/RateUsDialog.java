/*
 * Shows a dialog whose rating bar starts at the rating stored in preferences. When the rating
 * changes, it is reported to analytics and stored, further rate-us prompts are switched off, the
 * host activity is told through its RatingListener, and the dialog closes. Cancelling the dialog
 * finishes the host activity.
 */
package me.everything.mole.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import me.everything.mole.R;

import unnamed.AnalyticsHelper;
import unnamed.PreferencesManager;
import unnamed.RatingListener;

public class RateUsDialog extends DialogFragment {
    private static final String TAG = RateUsDialog.class.getSimpleName();

    /**
     * Set in onAttach; stays null when the host activity does not implement RatingListener.
     */
    private RatingListener callback;

    public static DialogFragment newInstance() {
        return new RateUsDialog();
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Backing out of the dialog closes the whole hosting activity, not only the dialog.
        getActivity().finish();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.callback = (RatingListener) activity;
        } catch (ClassCastException ce) {
            Log.e(TAG, "Attached activity doesnt implement RateUsCallbacks activity=" + activity, ce);
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater factory = LayoutInflater.from(activity);
        final View view = factory.inflate(R.layout.rate_us_dialog, null);
        final RatingBar ratingBar = (RatingBar)view.findViewById(R.id.rating);
        // The stored rating is applied before the change listener is attached, so restoring it
        // does not count as a new rating.
        ratingBar.setRating(PreferencesManager.getInstance(getActivity()).getRateUsRating());
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The float rating is truncated to an int for both tracking and storage, so a
                // rating of 3.5 is kept as 3.
                AnalyticsHelper.getInstance().trackRating((int)rating);
                final PreferencesManager preferences = PreferencesManager.getInstance(getActivity());
                preferences.setRateUsInteractionsShouldShow(false);
                preferences.setRateUsRating((int)rating);
                callback.onRatingChanged(ratingBar, rating, fromUser);
                dismiss();
            }
        });
        return builder.setView(view).create();
    }
}
