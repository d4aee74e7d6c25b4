/*
 * Animates views by collapsing, expanding and fading them. Collapse and expand run view Animations
 * that rewrite the view's layout height on each frame and then request a layout. Their duration in
 * milliseconds equals the height in dp. expandWithCallback wraps the expand animation with a
 * listener so the caller learns when it ends, and fadeIn uses property animators on alpha instead.
 */
package bz.itp.PasPay.classes;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AnimationUtils {
    /**
     * Single-method callback that expandWithCallback invokes from onAnimationEnd.
     */
    public interface AnimationCallback {
        void onFinished();
    }
    /**
     * Shrinks v from its current measured height to zero. v must already be measured and have
     * layout params, since the height is read from getMeasuredHeight and written into
     * getLayoutParams.
     */
    public static void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view is hidden with GONE rather than set to height 0, so
                // the parent stops reserving space for it. Its layout height stays at the last
                // interpolated value.
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    // Height falls linearly: with initialHeight 300 and interpolatedTime 0.25 the
                    // height is 300 - 75 = 225 px.
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Expands v and calls callback.onFinished once the animation ends. callback must be non-null,
     * or onAnimationEnd throws.
     */
    public static void expandWithCallback(final View v, final AnimationCallback callback) {
        Animation animation = expandView(v);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                callback.onFinished();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        v.startAnimation(animation);
    }

    /**
     * Measures v's natural height, makes v visible at height 0, then grows it linearly to that
     * height, and returns the started Animation.
     */
    private static Animation expandView(final View v) {

        // The raw layout constants are passed as measure specs, and the resulting measured height
        // becomes the target.
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targtetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the final frame the height becomes WRAP_CONTENT, so later content changes can
                // still resize the view instead of it staying fixed at the measured pixel height.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targtetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // A 480 px target on a density of 3.0 gives 160 ms.
        a.setDuration((int) (targtetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
        return a;
    }

    /**
     * Sets alpha to 0, then animates it through 0, 0.5 and 1 over 500 ms.
     */
    public static void fadeIn(View view) {
        view.setAlpha(0);
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha",  0f, .5f, 1f );
        ObjectAnimator.ofFloat(view, "alpha",  0f).start();
        fadeIn.setDuration(500);
        set.play(fadeIn);
        set.start();
    }
}
