/*
 * Stand-in for CountAnimationTextView (com.daasuu.cat; library not served): only the members this
 * app calls. Counts a number up (or down) on the TextView and shows each step formatted.
 */
package com.daasuu.cat;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.DecimalFormat;

public class CountAnimationTextView extends TextView {

    private DecimalFormat decimalFormat;
    private long animationDuration = 1000;
    private ValueAnimator animator;

    public CountAnimationTextView(Context context) {
        super(context);
    }

    public CountAnimationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountAnimationTextView setDecimalFormat(DecimalFormat decimalFormat) {
        this.decimalFormat = decimalFormat;
        return this;
    }

    public CountAnimationTextView setAnimationDuration(long duration) {
        this.animationDuration = duration;
        return this;
    }

    public void countAnimation(int fromValue, int toValue) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(fromValue, toValue);
        animator.setDuration(animationDuration);
        animator.addUpdateListener(a -> show((Integer) a.getAnimatedValue()));
        show(fromValue);
        animator.start();
    }

    private void show(int value) {
        setText(decimalFormat != null ? decimalFormat.format(value) : String.valueOf(value));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.end();
        }
    }
}
