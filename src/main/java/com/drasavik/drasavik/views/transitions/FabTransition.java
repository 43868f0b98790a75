package com.drasavik.drasavik.views.transitions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.transition.ArcMotion;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.drasavik.drasavik.utils.AnimUtils;

/**
 * Shared-element transition between a round button and the screen it opens: entering, the screen
 * grows out of the button (circular reveal from the button's size, moving along an arc from the
 * button's centre) while the button's colour and icon, drawn over it, fade out; returning, the
 * reverse. The caller puts the button's colour and icon into the intent with addExtras; the opened
 * screen calls setup.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class FabTransition extends Transition {

    private static final String EXTRA_FAB_COLOR = "com.drasavik.drasavik.transition.EXTRA_FAB_COLOR";
    private static final String EXTRA_FAB_ICON_RES_ID = "com.drasavik.drasavik.transition.EXTRA_FAB_ICON_RES_ID";

    /**
     * A property used to store the bounds of the View in its parent.
     */
    private static final String PROP_BOUNDS = "com.drasavik.drasavik.transition.FabTransition.PROP_BOUNDS";

    /**
     * The framework captures and compares only these keys between the start and end scenes.
     */
    private static final String[] TRANSITION_PROPERTIES = {PROP_BOUNDS};

    private final int color;
    private final int icon;

    private FabTransition(int fabColor, int fabIconResId) {
        color = fabColor;
        icon = fabIconResId;

        setDuration(300);
        setPathMotion(new ArcMotion());
    }

    /**
     * Stores the button's colour and icon in the intent that opens the next screen.
     */
    public static void addExtras(Intent intent, int fabColor, int fabIconResId) {
        intent.putExtra(EXTRA_FAB_COLOR, fabColor);
        intent.putExtra(EXTRA_FAB_ICON_RES_ID, fabIconResId);
    }

    /**
     * Installs the transition as the window's shared-element enter transition (and so its return
     * transition) for target, if the activity was started with addExtras. Otherwise does nothing
     * and returns false. target must carry the shared element's transition name.
     */
    public static boolean setup(Activity activity, View target) {
        Intent intent = activity.getIntent();
        if (!intent.hasExtra(EXTRA_FAB_COLOR) || !intent.hasExtra(EXTRA_FAB_ICON_RES_ID)) {
            return false;
        }

        int color = intent.getIntExtra(EXTRA_FAB_COLOR, Color.TRANSPARENT);
        int icon = intent.getIntExtra(EXTRA_FAB_ICON_RES_ID, 0);
        FabTransition sharedEnter = new FabTransition(color, icon);
        sharedEnter.addTarget(target);
        activity.getWindow().setSharedElementEnterTransition(sharedEnter);
        return true;
    }

    @Override
    public String[] getTransitionProperties() {
        return TRANSITION_PROPERTIES;
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    /**
     * For a shared element the framework lays the view out at the other screen's button bounds for
     * one capture and at its own bounds for the other.
     */
    private void captureValues(TransitionValues transitionValues) {
        final View view = transitionValues.view;
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        transitionValues.values.put(PROP_BOUNDS,
                new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues,
            TransitionValues endValues) {
        // Check if we can do any work here
        if (startValues == null || endValues == null) {
            return null;
        }
        final Rect startBounds = (Rect) startValues.values.get(PROP_BOUNDS);
        final Rect endBounds = (Rect) endValues.values.get(PROP_BOUNDS);
        if (startBounds == null || endBounds == null) {
            return null;
        }

        // Entering, the view grows from the button; returning, it shrinks back into it.
        final boolean fromFab = endBounds.width() > startBounds.width();
        final View view = endValues.view;
        final Rect screenBounds = fromFab ? endBounds : startBounds;
        final Rect fabBounds = fromFab ? startBounds : endBounds;

        if (!fromFab) {
            // The framework has laid the view out at the button's bounds; it is laid out at its
            // own size again so that the reveal can shrink it.
            view.measure(View.MeasureSpec.makeMeasureSpec(startBounds.width(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(startBounds.height(), View.MeasureSpec.EXACTLY));
            view.layout(startBounds.left, startBounds.top, startBounds.right, startBounds.bottom);
        }

        // The view's centre moves along an arc between the button's centre and its own.
        final float translationX = fabBounds.centerX() - screenBounds.centerX();
        final float translationY = fabBounds.centerY() - screenBounds.centerY();
        if (fromFab) {
            view.setTranslationX(translationX);
            view.setTranslationY(translationY);
        }
        Animator translate = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, View.TRANSLATION_Y,
                fromFab ? getPathMotion().getPath(translationX, translationY, 0, 0)
                        : getPathMotion().getPath(0, 0, translationX, translationY));

        // Circular clip between the button's radius and the view's half diagonal.
        final float fabRadius = Math.min(fabBounds.width(), fabBounds.height()) / 2f;
        final float screenRadius = (float) Math.hypot(screenBounds.width() / 2f, screenBounds.height() / 2f);
        Animator reveal = ViewAnimationUtils.createCircularReveal(view,
                screenBounds.width() / 2, screenBounds.height() / 2,
                fromFab ? fabRadius : screenRadius,
                fromFab ? screenRadius : fabRadius);

        // The button's colour and icon are drawn over the view: they fade out during the first
        // half when entering, and fade in during the second half when returning. Keyframes are
        // used because the framework sets one duration on the whole animation.
        final ColorDrawable fabColor = new ColorDrawable(color);
        fabColor.setBounds(0, 0, screenBounds.width(), screenBounds.height());
        fabColor.setAlpha(fromFab ? 255 : 0);
        view.getOverlay().add(fabColor);
        Animator colorFade = fromFab ? ObjectAnimator.ofInt(fabColor, "alpha", 255, 0, 0)
                : ObjectAnimator.ofInt(fabColor, "alpha", 0, 0, 255);

        final Drawable fabIcon = ContextCompat.getDrawable(sceneRoot.getContext(), icon).mutate();
        final int iconLeft = (screenBounds.width() - fabIcon.getIntrinsicWidth()) / 2;
        final int iconTop = (screenBounds.height() - fabIcon.getIntrinsicHeight()) / 2;
        fabIcon.setBounds(iconLeft, iconTop,
                iconLeft + fabIcon.getIntrinsicWidth(), iconTop + fabIcon.getIntrinsicHeight());
        fabIcon.setAlpha(fromFab ? 255 : 0);
        view.getOverlay().add(fabIcon);
        Animator iconFade = fromFab ? ObjectAnimator.ofInt(fabIcon, "alpha", 255, 0, 0)
                : ObjectAnimator.ofInt(fabIcon, "alpha", 0, 0, 255);

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(translate, reveal, colorFade, iconFade);
        animSet.setDuration(getDuration());
        animSet.setInterpolator(AnimationUtils.loadInterpolator(sceneRoot.getContext(),
                android.R.interpolator.fast_out_slow_in));
        // The overlays are removed on both end and cancel, so an interrupted transition does not
        // leave the colour over the screen.
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.getOverlay().remove(fabColor);
                view.getOverlay().remove(fabIcon);
            }
        });
        return new AnimUtils.NoPauseAnimator(animSet);
    }
}
