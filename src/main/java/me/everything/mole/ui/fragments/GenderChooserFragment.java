/*
 * Lets the user pick a gender from two buttons and reports the choice to the host activity. A
 * click disables both buttons and fades out the button that was not clicked. When the clicked
 * GenderButton reports through its own animation-end callback, that button slides horizontally to
 * the centre of the fragment's view. Once the slide ends, the gender is passed to the activity
 * through showGender. The activity is reached through the callbacks field, which is set in
 * onAttach and cleared in onDetach.
 */
package me.everything.mole.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.TranslateAnimation;

import me.everything.mole.R;
import me.everything.mole.enums.Gender;
import me.everything.mole.ui.views.GenderButton;

import unnamed.AnimationCallback;
import unnamed.RegistrationView;

public class GenderChooserFragment extends Fragment implements View.OnClickListener, GenderButton.OnAnimationEndListener {

    private static final String TAG = GenderChooserFragment.class.getSimpleName();

    /**
     * Stays null if the activity does not implement RegistrationView or after detach, so every
     * call through it is guarded.
     */
    private RegistrationView callbacks;

    private GenderButton boyButton;
    private GenderButton girlButton;

    public static GenderChooserFragment newInstance() {
        return new GenderChooserFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach()");
        super.onAttach(activity);
        try {
            callbacks = (RegistrationView) activity;
        } catch (ClassCastException e) {
            Log.e(TAG, "Attached activity doesnt implement RegistrationCallbacks activity=" + activity, e);
        }
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach()");
        super.onDetach();
        callbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.gender_selection_layout, container, false);
        boyButton = (GenderButton) view.findViewById(R.id.boy_button);
        girlButton = (GenderButton) view.findViewById(R.id.girl_button);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated()");
        // The fragment listens both for clicks and for each button's animation end; the click
        // starts the sequence and the animation end continues it.
        boyButton.setOnClickListener(this);
        girlButton.setOnClickListener(this);

        boyButton.setOnAnimationEndListener(this);
        girlButton.setOnAnimationEndListener(this);
    }

    /**
     * Callback that a gender-button has finished its animation
     *
     * @param genderButton The button for which the animation finished
     */
    @Override
    public void onAnimationEnd(final GenderButton genderButton) {

        Log.d(TAG, "onAnimationEnd()");

        // The gender is read now so the inner callback can report it after the slide finishes.
        final Gender gender = genderButton.getGender();

        animateToScreenCenter(genderButton, new AnimationCallback() {
            @Override
            public void onFinished() {
                // Notify parent activity
                if (callbacks != null) {
                    callbacks.showGender(gender);
                }
            }
        });
    }


    /**
     * Horizontally moves a view to the center of the screen.
     */
    private void animateToScreenCenter(final View view, final AnimationCallback callback) {

        Log.d(TAG, "animateToScreenCenter()");
        // Without a root view there is no width to centre against; the method returns without
        // calling the callback, so showGender is never reached.
        if (getView() == null) {
            Log.d(TAG, ">>> view is null (?!?)");
            return;
        }

        // Animate view to center of screen
        int startX = (int) view.getX();
        // For example, a 1080-pixel-wide root, a 300-pixel button and a startX of 100 give a
        // targetX of 540 - 150 = 390 and a deltaX of 290.
        int targetX = getView().getWidth() / 2 - view.getWidth() / 2;
        int deltaX = targetX - startX;

        // TranslateAnimation values are offsets from the view's current position, so it runs from
        // 0 to deltaX and leaves y unchanged.
        TranslateAnimation anim = new TranslateAnimation(0, deltaX, 0, 0);
        anim.setDuration(300);
        AnticipateOvershootInterpolator interpolator = new AnticipateOvershootInterpolator();
        anim.setInterpolator(interpolator);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Log.d(TAG, ">>> onAnimationStart()");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d(TAG, ">>> onAnimationEnd()");
                // A TranslateAnimation only moves where the view is drawn. Clearing it and
                // applying the same offset as translationX keeps the view at the centre instead of
                // snapping back.
                view.clearAnimation();

                // re-position view after animation
                view.setTranslationX(deltaX);

                // notify animation end
                callback.onFinished();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Log.d(TAG, ">>> onAnimationRepeat()");
            }
        });

        view.startAnimation(anim);
    }

    /**
     * Fades a view into invisibility
     */
    private void disappear(final View view) {

        Log.d(TAG, "disappear()");
        // Sets the view to GONE once it is fully transparent, so the invisible button no longer
        // takes layout space or receives touches.
        view.animate().alpha(0).setDuration(150).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d(TAG, ">>> onAnimationEnd()");
                view.setVisibility(View.GONE);
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick()");
        // Both buttons are disabled first so a second tap cannot start another sequence while the
        // animations run.
        boyButton.setClickable(false);
        girlButton.setClickable(false);

        GenderButton genderButton = (GenderButton) view;
        Gender gender = genderButton.getGender();

        // The clicked button stays visible and the other one fades out; a value other than BOY or
        // GIRL fades neither.
        switch (gender) {
            case BOY:
                disappear(girlButton);
                break;
            case GIRL:
                disappear(boyButton);
                break;
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        // Runs before super.onResume, on every resume, so the header is reset whenever this step
        // comes back into view.
        if (callbacks != null) {
            callbacks.showHeader(getString(R.string.become_a_mole), getString(R.string.registration_subtitle_gender));
        }
        super.onResume();
    }
}
