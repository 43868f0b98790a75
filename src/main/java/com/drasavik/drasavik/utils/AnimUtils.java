/*
 * Provides NoPauseAnimator, an Animator that delegates to another animator but drops pause and
 * resume. Each listener added to it is wrapped in an AnimatorListenerWrapper, and that wrapper is
 * what gets registered on the inner animator. A map from the caller's listener to its wrapper lets
 * removal find the wrapper again. Every other call passes straight through, so duration, delay,
 * interpolator and running state all live in the inner animator.
 */
package com.drasavik.drasavik.utils;

import android.animation.Animator;
import android.animation.TimeInterpolator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Animation helpers for the transitions in views.transitions.
 */
public class AnimUtils {

    /**
     * Private, so this holder class is not instantiated from outside; only its nested classes are
     * used.
     */
    private AnimUtils() {
    }

    /**
     * Wraps an animator and forwards every call to it except pause and resume, which are ignored.
     * The transition framework pauses running animators when a transition is interrupted, and some
     * animators (sets, reveals) cannot be paused. Listeners are called with this wrapper as the
     * animation, so the framework sees the animator it was given.
     */
    public static class NoPauseAnimator extends Animator {
        private final Animator mAnimator;
        /**
         * LinkedHashMap keeps insertion order, so getListeners returns listeners in the order they
         * were added.
         */
        private final Map<AnimatorListener, AnimatorListener> mListeners =
                new LinkedHashMap<AnimatorListener, AnimatorListener>();

        public NoPauseAnimator(Animator animator) {
            mAnimator = animator;
        }

        @Override
        public void addListener(AnimatorListener listener) {
            // Adding the same listener twice is ignored, so it is called only once per event and a
            // single removal takes it off.
            if (!mListeners.containsKey(listener)) {
                AnimatorListener wrapper = new AnimatorListenerWrapper(this, listener);
                mListeners.put(listener, wrapper);
                mAnimator.addListener(wrapper);
            }
        }

        @Override
        public void cancel() {
            mAnimator.cancel();
        }

        @Override
        public void end() {
            mAnimator.end();
        }

        @Override
        public long getDuration() {
            return mAnimator.getDuration();
        }

        @Override
        public TimeInterpolator getInterpolator() {
            return mAnimator.getInterpolator();
        }

        @Override
        public void setInterpolator(TimeInterpolator timeInterpolator) {
            mAnimator.setInterpolator(timeInterpolator);
        }

        @Override
        public ArrayList<AnimatorListener> getListeners() {
            // Returns a fresh list of the caller's listeners, not the wrappers; changing the list
            // changes nothing here.
            return new ArrayList<AnimatorListener>(mListeners.keySet());
        }

        @Override
        public long getStartDelay() {
            return mAnimator.getStartDelay();
        }

        @Override
        public void setStartDelay(long delayMS) {
            mAnimator.setStartDelay(delayMS);
        }

        @Override
        public boolean isPaused() {
            // Forwards the inner state. Because pause is ignored here, this is true only if the
            // inner animator was paused directly.
            return mAnimator.isPaused();
        }

        @Override
        public boolean isRunning() {
            return mAnimator.isRunning();
        }

        @Override
        public boolean isStarted() {
            return mAnimator.isStarted();
        }

        /**
         * Ignored: the wrapped animator keeps running.
         */
        @Override
        public void pause() {
        }

        /**
         * Ignored, as pause is.
         */
        @Override
        public void resume() {
        }

        @Override
        public void removeAllListeners() {
            mListeners.clear();
            // This also removes listeners added to the inner animator directly, not just those
            // added through this wrapper.
            mAnimator.removeAllListeners();
        }

        @Override
        public void removeListener(AnimatorListener listener) {
            AnimatorListener wrapper = mListeners.remove(listener);
            if (wrapper != null) {
                mAnimator.removeListener(wrapper);
            }
        }

        @Override
        public Animator setDuration(long durationMS) {
            // Returns the wrapper, not the inner animator, so chained calls keep going through the
            // wrapper.
            mAnimator.setDuration(durationMS);
            return this;
        }

        @Override
        public void setTarget(Object target) {
            mAnimator.setTarget(target);
        }

        @Override
        public void setupEndValues() {
            mAnimator.setupEndValues();
        }

        @Override
        public void setupStartValues() {
            mAnimator.setupStartValues();
        }

        @Override
        public void start() {
            mAnimator.start();
        }
    }

    /**
     * Passes the wrapped animator's callbacks on with the wrapper as the animation.
     */
    private static class AnimatorListenerWrapper implements Animator.AnimatorListener {
        private final Animator mAnimator;
        private final Animator.AnimatorListener mListener;

        AnimatorListenerWrapper(Animator animator, Animator.AnimatorListener listener) {
            // Holds the NoPauseAnimator passed in by addListener, not the inner animator that
            // fires the events.
            mAnimator = animator;
            mListener = listener;
        }

        @Override
        public void onAnimationStart(Animator animator) {
            // The animator argument, which is the inner animator, is dropped and the wrapper is
            // passed instead.
            mListener.onAnimationStart(mAnimator);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            mListener.onAnimationEnd(mAnimator);
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            mListener.onAnimationCancel(mAnimator);
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
            mListener.onAnimationRepeat(mAnimator);
        }
    }
}
