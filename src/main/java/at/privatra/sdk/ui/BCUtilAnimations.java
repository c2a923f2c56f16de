package at.privatra.sdk.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class BCUtilAnimations {

    public static final long ANIMATION_DURATION_FADE_COLOR = 350;

    /**
     * Fades in a view with a 'start-slow' animation curve.
     *
     * @param view     The view to be faded in
     * @param offset   If an offset is given, the fading begins offset milliseconds after the animation start.
     * @param listener A listener with callbacks on animation events (e.g. 'onAnimationEnd')
     * @param duration The duration of the Animation itself
     */
    public static void fadeIn(final View view, int offset, final BCAnimationListener listener, long duration) {
        // The accelerate interpolator gives the slow start.
        Animation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setInterpolator(new AccelerateInterpolator());
        alpha.setStartOffset(offset);
        alpha.setDuration(duration);
        // fillAfter keeps the final alpha until the end callback calls clearAnimation.
        alpha.setFillAfter(true);
        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The view is made visible from the animation's start callback, not when fadeIn is
                // called.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After clearAnimation the view draws at its own alpha again, visible.
                view.clearAnimation();
                // The listener is optional; null is skipped.
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(alpha);
    }

    /**
     * Fades in a view with a 'start-slow' animation curve (offset = 0).
     *
     * @param view     The view to be faded in
     * @param listener A listener with callbacks on animation events (e.g. 'onAnimationEnd')
     * @param duration The duration of the Animation itself
     */
    public static void fadeIn(final View view, final BCAnimationListener listener, long duration) {
        fadeIn(view, 0, listener, duration);
    }

    /**
     * Fades in a view with a 'start-slow' animation curve, offset = 0 and a default duration of 500ms
     *
     * @param view     The view to be faded in
     * @param listener A listener with callbacks on animation events (e.g. 'onAnimationEnd')
     */
    public static void fadeIn(final View view, final BCAnimationListener listener) {
        fadeIn(view, 0, listener, 500);
    }

    /**
     * Fades out a view with a 'start-fast' animation curve, and a default duration of 250ms
     *
     * @param view     The view to be faded out
     * @param listener A listener with callbacks on animation events (e.g. 'onAnimationEnd')
     */
    public static void fadeOut(final View view, final BCAnimationListener listener) {
        fadeOut(view, listener, 250);
    }

    /**
     * Fades out a view with a 'start-fast' animation curve.
     *
     * @param view     The view to be faded out
     * @param listener A listener with callbacks on animation events (e.g. 'onAnimationEnd')
     * @param duration The duration of the Animation itself
     */
    public static void fadeOut(final View view, final BCAnimationListener listener, long duration) {
        Animation alpha = new AlphaAnimation(1.0f, 0.0f);
        // Decelerate gives the fast start.
        alpha.setInterpolator(new DecelerateInterpolator());
        alpha.setStartOffset(0);
        alpha.setDuration(duration);
        alpha.setFillAfter(true);
        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // clearAnimation would show the view at full opacity again, so it is set INVISIBLE
                // right after. INVISIBLE still keeps its layout space.
                view.clearAnimation();
                view.setVisibility(View.INVISIBLE);
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(alpha);
    }

    /**
     * Interface definition for callbacks to be invoked on animation events like fadeIn(), fadeOut() etc.
     */
    public interface BCAnimationListener {
        void onAnimationEnd();
    }

    /**
     * Fades in a background color from white within a duration of 350ms
     *
     * @param view The View to be animated
     * @param to   The color to be faded in
     */
    public static void fadeInColor(View view, int to) {
        // Always starts from white, whatever background the view had.
        BCUtilAnimations.animateColor(view, Color.WHITE, to, new AccelerateInterpolator());
    }

    /**
     * Fades out a background color to white within a duration of 350ms
     *
     * @param view The View to be animated
     * @param from The color to be faded out
     */
    public static void fadeOutColor(View view, int from) {
        BCUtilAnimations.animateColor(view, from, Color.WHITE, new DecelerateInterpolator());
    }

    private static void animateColor(final View view, int from, int to, Interpolator interpolator) {
        // ArgbEvaluator blends each colour channel separately over ANIMATION_DURATION_FADE_COLOR
        // ms.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        colorAnimation.setDuration(ANIMATION_DURATION_FADE_COLOR);
        colorAnimation.setInterpolator(interpolator);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Sets a plain colour each frame, replacing any background drawable.
                view.setBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });
        colorAnimation.start();
    }
}
