/*
 * Part of the stand-in for EasyAndroidAnimations (com.easyandroidanimations.library; library not
 * served): what SlideInAnimation and SlideOutAnimation share. The direction names the parent's
 * edge the view comes in from (slide in) or goes out through (slide out).
 */
package com.easyandroidanimations.library;

import android.view.View;

abstract class SlideAnimation extends Animation {

    final View view;
    int direction = DIRECTION_LEFT;
    long duration = 500;
    AnimationListener listener;

    SlideAnimation(View view) {
        this.view = view;
    }

    /** Translation that puts the view just past the parent's edge named by direction. */
    float offsetX() {
        View parent = view.getParent() instanceof View ? (View) view.getParent() : view;
        if (direction == DIRECTION_LEFT) return -view.getRight();
        if (direction == DIRECTION_RIGHT) return parent.getWidth() - view.getLeft();
        return 0;
    }

    float offsetY() {
        View parent = view.getParent() instanceof View ? (View) view.getParent() : view;
        if (direction == DIRECTION_UP) return -view.getBottom();
        if (direction == DIRECTION_DOWN) return parent.getHeight() - view.getTop();
        return 0;
    }

    void ended() {
        if (listener != null) {
            listener.onAnimationEnd(this);
        }
    }
}
