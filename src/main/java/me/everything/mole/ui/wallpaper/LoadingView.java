/*
 * Loading indicator of three circles that fade in and out one after another, in a loop. After
 * inflation it hides itself and builds one AnimatorSet with a 700 ms fade for each circle, each
 * one starting 80 ms after the one before. start shows the view and runs the set, and the end
 * listener restarts the set while running is true. stop clears the flag, hides the view and ends
 * the set. The inflated layout must contain the three progress circle ids.
 */
package me.everything.mole.ui.wallpaper;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import me.everything.mole.R;

public class LoadingView extends LinearLayout {

    protected ImageView circle1;
    protected ImageView circle2;
    protected ImageView circle3;
    protected AnimatorSet animatorSet;
    protected Boolean running = false;
    /**
     * Counts the circles handed to animateCircle, so each circle gets a longer start delay than
     * the one before. It is never reset.
     */
    private int circleIndex = 0;

    public LoadingView(Context context) {
        super(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initCircles();
    }

    private void initCircles() {
        setVisibility(View.GONE);

        animatorSet = new AnimatorSet();

        circle1 = (ImageView) findViewById(R.id.progressCircle1);
        circle2 = (ImageView) findViewById(R.id.progressCircle2);
        circle3 = (ImageView) findViewById(R.id.progressCircle3);

        animateCircle(circle1);
        animateCircle(circle2);
        animateCircle(circle3);

        animatorSet.setStartDelay(0);
        animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Restarting on end repeats the whole staggered sequence while the view is
                // running. After stop, running is false, so the set stays ended.
                if (running)
                    animatorSet.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

    }

    private void animateCircle(ImageView circle) {

        // This gives delays of 0, 80 and 160 ms for the three circles.
        long delay = 80 * circleIndex;

        circleIndex++;

        ObjectAnimator fadeOut = ObjectAnimator
                .ofFloat(circle, "alpha", 0, 1, 0)
                .setDuration(700);

        fadeOut.setStartDelay(delay);
        fadeOut.setInterpolator(new DecelerateInterpolator());

        // play with no with or after call adds each fade on its own. All three run in parallel,
        // offset only by their start delays.
        animatorSet.play(fadeOut);

    }

    public void start() {
        // Calls made while already running are ignored, so the set is not restarted partway
        // through a cycle.
        if (!running) {
            running = true;
            setVisibility(View.VISIBLE);
            animatorSet.start();
        }
    }

    public void stop() {

        // The flag is cleared before end(), so the end listener does not start the set again.
        running = false;
        setVisibility(View.GONE);
        animatorSet.end();
        animatorSet.cancel();
    }

    public boolean isRunning() {
        return running;
    }
}
