package com.drasavik.drasavik.views.transitions;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.transition.ArcMotion;
import android.transition.TransitionValues;
import android.transition.Visibility;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.drasavik.drasavik.utils.AnimUtils;

/**
 * Visibility transition that ignores the view the framework passes in and instead animates the two
 * views given to the constructor: top moves along an arc while bottom's alpha is animated.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SerieTransition extends Visibility {

    /**
     * A property used to store the top-left coordinate of the View on screen.
     */
    private static final String PROP_BOUNDS = "com.drasavik.drasavik.transition.PROP_BOUNDS";


    /**
     * An array of View properties used in the arc translation property animator.
     */
    private static final String[] TRANSITION_PROPERTIES = {PROP_BOUNDS};

    private final View top;
    private final View bottom;

    public SerieTransition(View top, View bottom) {
        this.top = top;
        this.bottom = bottom;

        setDuration(250);
        setPathMotion(new ArcMotion());
    }


    /**
     * The framework captures and compares only these keys between the start and end scenes.
     */
    @Override
    public String[] getTransitionProperties() {
        return TRANSITION_PROPERTIES;
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        super.captureStartValues(transitionValues);
        captureValues(transitionValues);
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        super.captureEndValues(transitionValues);
        captureValues(transitionValues);
    }

    /**
     * Runs for both start and end captures and stores an int[2] screen location under PROP_BOUNDS.
     */
    private void captureValues(TransitionValues transitionValues) {
        // Keep a record of where the target View currently is onscreen
        final View view = transitionValues.view;
        final int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        transitionValues.values.put(PROP_BOUNDS, loc);
    }


    @Override
    public Animator onAppear(ViewGroup sceneRoot, View view, TransitionValues startValues,
            TransitionValues endValues) {
        final AnimUtils.NoPauseAnimator anim;

        // Check if we can do any work here
        if (startValues == null || endValues == null) {
            anim = null;
        }
        else {
            final long duration = getDuration();

            // Arc motion
            final Interpolator ARC_INTERPOLATOR = new DecelerateInterpolator();

            // Worked example: getBottom() 200 and translationY 0 give a path from translationY
            // -200 to 0, so top slides in from above the parent's top edge to where it is laid
            // out. X is 0 at both ends.
            final float endY = 0;
            final float startY = top.getTranslationY() - top.getBottom();

            // One path drives both TRANSLATION_X and TRANSLATION_Y, so ArcMotion can curve the
            // move.
            Animator topAnim = ObjectAnimator.ofFloat(top, View.TRANSLATION_X, View.TRANSLATION_Y,
                    getPathMotion().getPath(0, startY, 0, endY));
            topAnim.setDuration(duration);
            topAnim.setInterpolator(ARC_INTERPOLATOR);

            // Reset first so the fade always starts from fully transparent.
            bottom.setAlpha(0f);
            Animator bottomAnim = ObjectAnimator.ofFloat(bottom, View.ALPHA, 1f);
            bottomAnim.setDuration(duration);
            bottomAnim.setInterpolator(ARC_INTERPOLATOR);

            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(topAnim, bottomAnim);
            anim = new AnimUtils.NoPauseAnimator(animSet);
        }

        return anim;
    }

    @Override
    public Animator onDisappear(ViewGroup sceneRoot, View view, final TransitionValues startValues,
            TransitionValues endValues) {
        final AnimUtils.NoPauseAnimator anim;

        // Check if we can do any work here
        if (startValues == null || endValues == null) {
            anim = null;
        }
        else {
            final long duration = getDuration();

            // Arc motion
            final Interpolator ARC_INTERPOLATOR = new DecelerateInterpolator();

            // The reverse of onAppear: from where it is laid out back above the parent's top edge.
            final float endY = top.getTranslationY() - top.getBottom();
            final float startY = 0;

            Animator topAnim = ObjectAnimator.ofFloat(top, View.TRANSLATION_X, View.TRANSLATION_Y,
                    getPathMotion().getPath(0, startY, 0, endY));
            topAnim.setDuration(duration);
            topAnim.setInterpolator(ARC_INTERPOLATOR);

            bottom.setAlpha(1f);
            Animator bottomAnim = ObjectAnimator.ofFloat(bottom, View.ALPHA, 0f);
            bottomAnim.setDuration(duration);
            bottomAnim.setInterpolator(ARC_INTERPOLATOR);

            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(topAnim, bottomAnim);
            // Translation is cleared on both end and cancel, so an interrupted exit does not leave
            // top offset.
            animSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {}

                @Override
                public void onAnimationEnd(Animator animator) {
                    top.setTranslationY(0);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    top.setTranslationY(0);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            anim = new AnimUtils.NoPauseAnimator(animSet);
        }

        return anim;
    }


}
