/*
 * A clickable tile for one gender. XML attributes choose the gender and whether its label shows,
 * and the gender picks which layout is inflated into the view. A click disables further clicks and
 * drops the head view with a short overshoot animation. When the animation ends, the registered
 * listener is told which button finished.
 */
package me.everything.mole.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import me.everything.mole.R;
import me.everything.mole.enums.Gender;

public class GenderButton extends RelativeLayout {

    private Gender gender = Gender.BOY;
    private View head;
    private float headYTranslate;
    private boolean showText = true;

    public interface OnAnimationEndListener {
        public void onAnimationEnd(GenderButton genderButton);
    }

    /**
     * Starts as a no-op so onAnimationEnd can call it without a null check; passing null to the
     * setter removes that guarantee.
     */
    private OnAnimationEndListener animationEndListener =
            new OnAnimationEndListener() {
                @Override
                public void onAnimationEnd(GenderButton genderButton) {

                }
            };

    public void setOnAnimationEndListener (OnAnimationEndListener listener) {
        animationEndListener = listener;
    }

    public GenderButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public GenderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.gender_button, 0, 0);
        try {
            gender = Gender.fromKey(typedArray.getInteger(R.styleable.gender_button_gender, Gender.BOY.getKey()));
            showText = typedArray.getBoolean(R.styleable.gender_button_showGenderText, true);
        } finally {
            typedArray.recycle();
        }

        // Inflation must come after the attributes are read, because getLayoutId switches on
        // gender; head and text are then looked up in whichever layout was inflated.
        inflate(context, getLayoutId(), this);
        setClickable(true);
        head = findViewById(R.id.head);
        headYTranslate = context.getResources().getDimension(R.dimen.gender_button_y_translate_mascot_head);
        if (!showText) {
            findViewById(R.id.text).setVisibility(GONE);
        }
    }

    private int getLayoutId() {
        switch (gender) {
            case GIRL:
                return R.layout.gender_button_girl;
            // Any gender other than GIRL, including the default BOY, uses the plain layout.
            default:
                return R.layout.gender_button;
        }
    }

    @Override
    public boolean performClick() {
        // super runs the click listeners first. Clickable is then cleared, so later taps neither
        // click nor restart the animation, and nothing here turns it back on.
        boolean ret = super.performClick();
        setClickable(false);
        playHeadAnimation();
        return ret;
    }

    private void playHeadAnimation() {
        // Moves only along Y, from 0 to headYTranslate pixels, over 100 ms.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, headYTranslate);
        translateAnimation.setDuration(100);
        translateAnimation.setInterpolator(getContext(), android.R.interpolator.overshoot);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A TranslateAnimation only shifts drawing, so once it is cleared the head would
                // snap back. setY keeps it lowered, placing it at headYTranslate in parent
                // coordinates rather than as an offset from its layout position.
                head.clearAnimation();
                head.setY(headYTranslate);
                animationEndListener.onAnimationEnd(GenderButton.this);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        head.startAnimation(translateAnimation);
    }

    public Gender getGender() {
        return gender;
    }
}
