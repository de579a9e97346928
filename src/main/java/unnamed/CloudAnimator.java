package unnamed;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import me.everything.mole.R;

/**
 * Moves two cloud views in opposite directions by the same margin, forever, as one set.
 */
public class CloudAnimator extends CloudAnimation{

    private final View cloudView1;
    private final View cloudView2;
    private final float cloudMargin;

    public static CloudAnimation create(View cloudView1, View cloudView2){
        return new CloudAnimator(cloudView1, cloudView2);
    }

    private CloudAnimator(View cloudView1, View cloudView2){
        this.cloudView1 = cloudView1;
        this.cloudView2 = cloudView2;
        cloudMargin = cloudView1.getResources().getDimension(R.dimen.cloud_init_margin);
        ObjectAnimator animation1;
        ObjectAnimator animation2;
        animator = new AnimatorSet();
        // Start in the middle - go left, go back
        animation1 = ObjectAnimator.ofFloat(this.cloudView1, "translationX", -cloudMargin);
        animation1.setRepeatMode(ObjectAnimator.REVERSE);
        animation1.setRepeatCount(ObjectAnimator.INFINITE);
        // One full move
        animation1.setDuration(15 * 1000);
        // Start in the middle - go right, go back
        animation2 = ObjectAnimator.ofFloat(this.cloudView2, "translationX", cloudMargin);
        animation2.setRepeatMode(ObjectAnimator.REVERSE);
        animation2.setRepeatCount(ObjectAnimator.INFINITE);
        // One full move
        animation2.setDuration(15 * 1000);
        this.animator.playTogether(animation1, animation2);
    }
    @Override
    public void play(){
        // With the debug flag set, a paused set resumes from where it stopped. Otherwise start
        // restarts from the beginning.
        if(DebugFlags.pauseAnimations) {
            if(this.animator.isPaused()) {
                this.animator.resume();
            }else{
                this.animator.start();
            }
        }else{
            this.animator.start();
        }
    }
    @Override
    public void pause() {
        if(DebugFlags.pauseAnimations) {
            this.animator.pause();
        }else{
            // Without the flag, cancel is used instead of pause, so the next play starts over.
            this.animator.cancel();
        }
    }
    @Override
    public void release(){
        this.animator.cancel();
        // Nulling the set makes any later play or pause throw.
        this.animator = null;
    }
}
