/*
 * Draws a mole mascot from stacked image views, with one set of parts for a boy and one for a
 * girl, and drives it with property animators. Construction inflates the layout, reads the
 * initState attribute, collects the parts into per-gender lists and applies the initial
 * visibility. start builds one long intro sequence and forwards its end to the caller's listener,
 * while setGender replays the hide, switch and rise steps on their own. The Chainable methods
 * start and stop self-rescheduling blink and nose-twitch loops on two Handlers. Visibility changes
 * are zero-length animators, so they can be ordered and delayed inside AnimatorSets, and release
 * tears all of this down.
 */
package me.everything.mole.ui.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import me.everything.mole.R;
import me.everything.mole.enums.Gender;

import unnamed.Chainable;

public class MoleMascotView extends RelativeLayout implements Chainable {

    /**
     * Every body, eye and nose view of both genders, moved as one block by createHideAnimator so
     * the hidden gender's parts follow the shown one.
     */
    private List<View> allParts;
    private List<View> boyParts;
    private List<View> girlParts;
    /**
     * The subset shown when a gender is active: body, open eyes and centre nose, leaving closed
     * eyes and side noses hidden.
     */
    private List<View> boyVisibleParts;
    private List<View> girlVisibleParts;
    private View leftHand;
    private View rightHand;
    private View noseLeft;
    private View noseRight;
    private View body;
    private View eyes;
    private View eyesClosed;
    private View nose;
    private View ground;
    private View noseGirl;
    private View noseLeftGirl;
    private View noseRightGirl;
    private View eyesClosedGirl;
    private View eyesGirl;
    private View blackBg;
    private View splashTitle;

    private AnimatorSet mainAnimator;
    /**
     * Caller's listener from start, reached only through internalListener.
     */
    private Animator.AnimatorListener endListener;

    /**
     * translationY targets in pixels, loaded from dimension resources: hideBodyY tucks the body
     * behind the ground, bodyLowY raises it partway, and titleUpDelta lifts the title.
     */
    private float hideBodyY;
    private float titleUpDelta;
    private float bodyLowY;


    private boolean blinkEnabled = false;
    private Handler blinkHandler = new Handler();
    /**
     * Blinks once and, while blinkEnabled is set, posts itself again, so blinking repeats at
     * random gaps until stopBlink clears the flag and drops the pending post.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            startBlink();
            if (blinkEnabled) {
                scheduleBlink();
            }
        }
    };

    private boolean twitchEnabled = false;
    private Handler twitchHandler = new Handler();
    /**
     * Same loop for nose twitches, switched on by chainNext and off by chainEnd.
     */
    private Runnable twitchRunnable = new Runnable() {
        @Override
        public void run() {
            startTwitch();
            if (twitchEnabled) {
                scheduleTwitch();
            }
        }
    };

    private Random random;

    private Gender gender = Gender.BOY;

    private void scheduleBlink() {
        blinkHandler.postDelayed(blinkRunnable, randomDelay(400L, 7000L));
    }

    private void scheduleTwitch() {
        twitchHandler.postDelayed(twitchRunnable, randomDelay(1000L, 12000L));
    }

    private long randomDelay(long from, long to) {
        // nextInt(12) gives k from 0 to 11, so the delay is from plus k twelfths of the span. For
        // 400 to 7000 that is 400 + 550k ms, ranging from 400 to 6450 and never reaching to.
        // Multiplying before dividing keeps the long arithmetic from truncating the span to zero.
        return (to - from) * getRandom().nextInt(12) / 12L + from;
    }

    private Random getRandom() {
        if (random == null) {
            random = new Random();
        }
        return random;
    }

    public MoleMascotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public MoleMascotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Stays INVISIBLE when the attribute is absent or unknown; readAttributes sets it before
     * applyInitState uses it.
     */
    private InitState initState = InitState.INVISIBLE;

    private void init(Context context, AttributeSet attrs) {
        //inflate layout
        inflate(context, R.layout.mole_mascot_layout, this);

        //read XML attrs
        readAttributes(context, attrs);

        //find views
        findViews();

        loadDimensions(context.getResources());
        // Needs the views found and the dimensions loaded, so it runs last.
        applyInitState();
    }

    private void applyInitState() {
        switch (initState) {
            case VISIBLE:
                break;
            // SAD keeps the mascot parts but hides the splash background and title; VISIBLE leaves
            // the layout as inflated.
            case SAD:
                blackBg.setVisibility(GONE);
                splashTitle.setVisibility(GONE);
                break;
            // Hides the ground, the hands and the boy's visible parts so the intro sequence can
            // reveal them; other parts keep their layout visibility.
            case INVISIBLE:
                ground.setVisibility(INVISIBLE);
                leftHand.setVisibility(INVISIBLE);
                rightHand.setVisibility(INVISIBLE);
                for (View view : getVisibleParts(Gender.BOY)) {
                    view.setVisibility(INVISIBLE);
                }
                break;
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.mascot, 0, 0);
        try {
            initState = InitState.fromKey(typedArray.getInteger(R.styleable.mascot_initState, InitState.INVISIBLE.getKey()));
        } finally {
            typedArray.recycle();
        }
    }

    private void loadDimensions(Resources resources) {
        hideBodyY = resources.getDimension(R.dimen.mascot_y_hide_body_behind_ground);
        titleUpDelta = resources.getDimension(R.dimen.mascot_title_up_y_delta);
        bodyLowY = resources.getDimension(R.dimen.mascot_body_y_low);
    }

    private void findViews() {
        body = findViewById(R.id.body);
        eyes = findViewById(R.id.eyes);
        eyesClosed = findViewById(R.id.eyes_closed);
        nose = findViewById(R.id.nose);
        noseLeft = findViewById(R.id.nose_left);
        noseRight = findViewById(R.id.nose_right);
        leftHand = findViewById(R.id.left_hand);
        rightHand = findViewById(R.id.right_hand);
        ground = findViewById(R.id.ground);
        splashTitle = findViewById(R.id.splash_title);
        blackBg = findViewById(R.id.black_bg);

        boyParts = new ArrayList<View>();
        boyParts.add(body);
        boyParts.add(eyes);
        boyParts.add(eyesClosed);
        boyParts.add(nose);
        boyParts.add(noseRight);
        boyParts.add(noseLeft);

        boyVisibleParts = new ArrayList<View>();
        boyVisibleParts.add(body);
        boyVisibleParts.add(eyes);
        boyVisibleParts.add(nose);

        eyesGirl = findViewById(R.id.eyes_girl);
        eyesClosedGirl = findViewById(R.id.eyes_closed_girl);
        noseGirl = findViewById(R.id.nose_girl);
        noseLeftGirl = findViewById(R.id.nose_left_girl);
        noseRightGirl = findViewById(R.id.nose_right_girl);
        View bodyGirl = findViewById(R.id.body_girl);

        girlParts = new ArrayList<View>();
        girlParts.add(bodyGirl);
        girlParts.add(eyesGirl);
        girlParts.add(eyesClosedGirl);
        girlParts.add(noseGirl);
        girlParts.add(noseRightGirl);
        girlParts.add(noseLeftGirl);

        girlVisibleParts = new ArrayList<View>();
        girlVisibleParts.add(bodyGirl);
        girlVisibleParts.add(noseGirl);
        girlVisibleParts.add(eyesGirl);

        allParts = new ArrayList<View>();
        allParts.addAll(boyParts);
        allParts.addAll(girlParts);
    }

    private Animator createTranslateAnimator(View target, float yValue) {
        // With a single value, the animator runs from the current translationY to yValue, so
        // repeated calls move parts between absolute offsets rather than adding up.
        ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(target, "translationY", yValue);
        translateAnimator.setDuration(300);
        translateAnimator.setTarget(target);
        return translateAnimator;
    }

    /**
     * Moves every part of both genders together over 300 ms; a yValue of 0 returns them to their
     * layout position.
     */
    private Animator createHideAnimator(float yValue) {
        AnimatorSet ret = new AnimatorSet();
        List<Animator> translates = new ArrayList<Animator>();
        for (View part : allParts) {
            translates.add(createTranslateAnimator(part, yValue));
        }
        ret.playTogether(translates);
        return ret;
    }

    private Animator getHideBodyBehindGroundAnimator() {
        return createHideAnimator(hideBodyY);
    }

    /**
     * The field is set before building because the switch and eye animators read gender when they
     * are created. The sequence starts at once and is not stored in mainAnimator.
     */
    public Chainable setGender(Gender gender) {
        this.gender = gender;
        createGenderChangeAnimator().start();
        return this;
    }

    private Animator createGenderChangeAnimator() {
        AnimatorSet genderChangeSequence = new AnimatorSet();
        // Order: sink the body behind the ground, swap the part sets while hidden, make sure the
        // new gender's eyes are open, then rise to bodyLowY.
        genderChangeSequence.playSequentially(
                getHideBodyBehindGroundAnimator(),
                getSwitchGenderAnimator(),
                createEyesOpenAnimator(gender),
                createHideAnimator(bodyLowY));

        return genderChangeSequence;
    }

    private Animator getSwitchGenderAnimator() {
        AnimatorSet switchAnimator = new AnimatorSet();
        // Shows only the new gender's visible parts but hides all of the opposite gender's parts,
        // including closed eyes and side noses.
        switchAnimator.playTogether(createGenderPartsAnimator(gender, true),
                createGenderPartsAnimator(gender.getOpposite(), false));
        return switchAnimator;
    }

    private Animator createGenderPartsAnimator(Gender relevantGender, boolean visible) {
        AnimatorSet ret = new AnimatorSet();
        List<Animator> animators = new ArrayList<Animator>();
        if (visible) {
            for (View genderPart : getVisibleParts(relevantGender)) {
                animators.add(createSetVisibleAnimator(genderPart));
            }
        } else {
            for (View genderPart : getGenderParts(relevantGender)) {
                animators.add(createSetInvisibleAnimator(genderPart));
            }
        }

        ret.playTogether(animators);
        return ret;
    }

    /**
     * Anything but GIRL maps to the boy lists.
     */
    private List<View> getGenderParts(Gender gender) {
        switch (gender) {
            case GIRL:
                return girlParts;
            default:
                return boyParts;
        }
    }

    private List<View> getVisibleParts(Gender gender) {
        switch (gender) {
            case GIRL:
                return girlVisibleParts;
            default:
                return boyVisibleParts;
        }
    }

    private Animator createFadeAnimator(View target, long duration) {
        // Fades from the current alpha down to 0.
        ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(target, "alpha", 0);
        fadeAnimator.setDuration(duration);
        return fadeAnimator;
    }

    private Animator createBlackBgFadeAnimator() {
        return createFadeAnimator(blackBg, 3000);
    }

    private Animator createTitleUpAnimator() {
        return ObjectAnimator.ofFloat(splashTitle, "translationY", titleUpDelta);
    }

    private Animator createTitleFadeAnimator() {
        Animator animator = createFadeAnimator(splashTitle, 500);
        // Waits 500 ms, then fades over 500 ms, so the title is gone 1 s after this step begins.
        animator.setStartDelay(500);
        return animator;
    }

    private Animator createSetInvisibleAnimator(View target) {
        // ObjectAnimator calls setVisibility through the visibility property. Zero duration makes
        // it an instant switch that still takes a slot and a start delay in a sequence.
        Animator animator = ObjectAnimator.ofInt(target, "visibility", INVISIBLE);
        animator.setDuration(0);
        return animator;
    }

    private Animator createSetVisibleAnimator(View target) {
        Animator animator = ObjectAnimator.ofInt(target, "visibility", VISIBLE);
        animator.setDuration(0);
        return animator;
    }

    private Animator createEyesClosedAnimator(Gender gender) {
        AnimatorSet ret = new AnimatorSet();
        // If gender matches neither branch, the set has no children and ends at once.
        if (gender == Gender.BOY) {
            ret.playTogether(createSetInvisibleAnimator(eyes),
                    createSetVisibleAnimator(eyesClosed));
        } else if (gender == Gender.GIRL) {
            ret.playTogether(createSetInvisibleAnimator(eyesGirl),
                    createSetVisibleAnimator(eyesClosedGirl));
        }
        return ret;
    }

    private Animator createEyesOpenAnimator(Gender gender) {
        AnimatorSet ret = new AnimatorSet();
        if (Gender.BOY == gender) {
            ret.playTogether(createSetVisibleAnimator(eyes),
                    createSetInvisibleAnimator(eyesClosed));
        } else if (Gender.GIRL == gender) {
            ret.playTogether(createSetVisibleAnimator(eyesGirl),
                    createSetInvisibleAnimator(eyesClosedGirl));
        }
        return ret;
    }

    private Chainable startBlink() {
        createBlinkAnimator().start();
        return this;
    }

    private Chainable startTwitch() {
        createTwitchAnimator().start();
        return this;
    }

    private Animator createTwitchAnimator() {
        // count is 2 to 5, and each pass adds a swap to the left nose then one back to the right.
        // For example, count 3 gives six swaps that each wait 40 ms, except the first, which is
        // set to 0, for about 200 ms in all.
        int count = getRandom().nextInt(4) + 2;
        List<Animator> noseTwitches = new ArrayList<Animator>();
        for (int i = 0; i < count ; i++) {
            noseTwitches.add(createNoseSwapAnimator(gender, true));
            if (i == 0) {
                noseTwitches.get(0).setStartDelay(0);
            }
            noseTwitches.add(createNoseSwapAnimator(gender, false));
        }

        AnimatorSet twitchesPlayer = new AnimatorSet();
        twitchesPlayer.playSequentially(noseTwitches);

        AnimatorSet twitchAnimator = new AnimatorSet();
        // Any gender other than BOY uses the girl views here.
        Animator generalNoseHide = createSetInvisibleAnimator(gender == Gender.BOY ? nose : noseGirl);
        Animator generalNoseShow = createSetVisibleAnimator(gender == Gender.BOY ? nose : noseGirl);
        Animator generalRightNoseHide = createSetInvisibleAnimator(gender == Gender.BOY ? noseRight : noseRightGirl);

        // The centre nose hides as the swaps start. After the last swap, which leaves the right
        // nose showing, the right nose is hidden and the centre nose shown again.
        twitchAnimator.play(generalNoseHide).with(twitchesPlayer);
        twitchAnimator.play(twitchesPlayer).before(generalRightNoseHide).before(generalNoseShow);

        return twitchAnimator;
    }


    private Animator createNoseSwapAnimator(Gender gender, boolean toLeft) {
        AnimatorSet ret = new AnimatorSet();
        if (Gender.BOY == gender) {
            ret.playTogether(createSetVisibleAnimator(toLeft ? noseLeft : noseRight),
                    createSetInvisibleAnimator(toLeft ? noseRight : noseLeft));
        } else {
            ret.playTogether(createSetVisibleAnimator(toLeft ? noseLeftGirl : noseRightGirl),
                    createSetInvisibleAnimator(toLeft ? noseRightGirl : noseLeftGirl));
        }
        // Each swap waits 40 ms, which sets the twitch speed.
        ret.setStartDelay(40);
        return ret;
    }

    @Override
    public Chainable chainStart() {
        // Only schedules the first blink; later ones come from blinkRunnable.
        blinkEnabled = true;
        scheduleBlink();
        return this;
    }

    public Chainable stopBlink() {
        blinkEnabled = false;
        // Removes every pending post on this handler, which in this class only carries
        // blinkRunnable.
        blinkHandler.removeCallbacksAndMessages(null);
        return this;
    }

    @Override
    public Chainable chainNext() {
        twitchEnabled = true;
        scheduleTwitch();
        return this;
    }

    @Override
    public Chainable chainEnd() {
        twitchEnabled = false;
        twitchHandler.removeCallbacksAndMessages(null);
        return this;
    }

    // Shows the ground frames one after another, hiding the previous one each time
    private Animator createGroundAnimator() {
        AnimatorSet ret = new AnimatorSet();
        List<Animator> animators = new ArrayList<Animator>();
        // Trace, starting with previousId ground2: show ground1 and hide ground2, show ground2 and
        // hide ground1, show ground3 and hide ground2, then show ground and hide ground3. Each
        // show waits 100 ms after the step before.
        int viewIds[] = new int[] { R.id.ground1, R.id.ground2, R.id.ground3, R.id.ground};
        int previousId = R.id.ground2;
        for (int viewId : viewIds) {
            Animator show = createSetVisibleAnimator(findViewById(viewId));
            show.setStartDelay(100);
            animators.add(show);
            animators.add(createSetInvisibleAnimator(findViewById(previousId)));
            previousId = viewId;
        }

        ret.playSequentially(animators);
        return ret;
    }

    public void start(Animator.AnimatorListener animatorListener) {
        // A fresh sequence is built on each call, and the caller's listener is stored before start
        // so internalListener can forward the end. Must be called before release, which nulls
        // internalListener.
        mainAnimator = createMainSequence();
        endListener = animatorListener;
        mainAnimator.addListener(internalListener);
        mainAnimator.start();
    }

    @Override
    public Chainable chainReset() {
         ((ImageView)nose).setImageResource(R.drawable.mole_nose_sad);
        return this;
    }

    private Animator createBodyLowAnimator() {
        return createHideAnimator(bodyLowY);
    }

    private AnimatorSet createMainSequence() {
        AnimatorSet mainSequence = new AnimatorSet();
        Animator blackBgFade = createBlackBgFadeAnimator();
        Animator showGround = createGroundAnimator();
        Animator lowBody = createBodyLowAnimator();
        Animator titleUp = createTitleUpAnimator();

        // Builder ties: the black background fades over 3 s alongside the ground frames, and
        // lowBody runs together with titleUp.
        mainSequence.play(showGround).with(blackBgFade);
        mainSequence.play(titleUp).with(lowBody);

        // The steps then run in order: ground, hands, gender change (ending at bodyLowY), rise to
        // 0 and one nose twitch. After that, the title moves up while lowBody sends the parts back
        // to bodyLowY, and finally the title fades.
        mainSequence.playSequentially(
                showGround,
                createShowHandsAnimator(),
                createGenderChangeAnimator(),
                createHideAnimator(0),
                createTwitchAnimator(),
                titleUp,
                createTitleFadeAnimator());

        return mainSequence;
    }

    private Animator createShowHandsAnimator() {
        AnimatorSet ret = new AnimatorSet();
        Animator showLeft = createSetVisibleAnimator(leftHand);
        // Each hand appears 400 ms after the previous step, left first.
        showLeft.setStartDelay(400);
        Animator showRight = createSetVisibleAnimator(rightHand);
        showRight.setStartDelay(400);
        ret.playSequentially(showLeft, showRight);
        return ret;
    }

    private Animator createBlinkAnimator() {
         AnimatorSet blinkAnimator = new AnimatorSet();
         Animator eyeCloseAnimator = createEyesClosedAnimator(gender);
         // The eyes close at once, then open 60 ms after the close finishes;
         // AnimatorSet.Builder.after(long) supplies that delay.
         blinkAnimator.play(createEyesOpenAnimator(gender)).after(60).after(eyeCloseAnimator);
         blinkAnimator.play(eyeCloseAnimator);
         return blinkAnimator;
    }

    public void release() {
        // Afterwards the handlers and part lists are null, so no start, chain, blink or gender
        // method may be called again.
        internalListener = null;
        endListener = null;
        if (mainAnimator != null) {
            // Listeners go before cancel, because cancelling fires onAnimationEnd, which would
            // otherwise reach the caller.
            mainAnimator.removeAllListeners();
            for (Animator animator : mainAnimator.getChildAnimations()) {
                animator.cancel();
            }
            mainAnimator.cancel();
            mainAnimator = null;
        }
        blinkHandler.removeCallbacksAndMessages(null);
        blinkHandler = null;
        twitchHandler.removeCallbacksAndMessages(null);
        twitchHandler = null;

        blinkRunnable = null;
        twitchRunnable = null;

        allParts.clear();
        allParts = null;

        boyParts.clear();
        boyParts = null;

        girlParts.clear();
        girlParts = null;

        boyVisibleParts.clear();
        boyVisibleParts = null;

        girlVisibleParts.clear();
        girlVisibleParts = null;
    }

    private Animator.AnimatorListener internalListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // endListener is null before start and after release.
            if (endListener != null) {
                endListener.onAnimationEnd(animation);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    enum InitState {
        INVISIBLE(0),
        VISIBLE(1),
        SAD(2);

        private final int mKey;

        InitState(int key) {
            this.mKey = key;
        }

        public int getKey() {
            return mKey;
        }

        /**
         * Matches the integer from the XML attribute; any unknown value falls back to INVISIBLE.
         */
        public static InitState fromKey(int key) {
            for (InitState initState : values()) {
                if (initState.mKey == key) {
                    return initState;
                }
            }

            return INVISIBLE;
        }
    }
}
