/*
 * Stand-in for EasyAndroidAnimations' SlideOutAnimation (com.easyandroidanimations.library;
 * library not served): only the members this app calls. Slides the view out through the parent's
 * edge named by the direction, leaves it invisible at its place, then calls the listener.
 */
package com.easyandroidanimations.library;

import android.view.View;

public class SlideOutAnimation extends SlideAnimation {

    public SlideOutAnimation(View view) {
        super(view);
    }

    public SlideOutAnimation setDirection(int direction) {
        this.direction = direction;
        return this;
    }

    public SlideOutAnimation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public SlideOutAnimation setListener(AnimationListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void animate() {
        view.animate().cancel();
        view.animate().translationX(offsetX()).translationY(offsetY()).setDuration(duration)
                .withEndAction(() -> {
                    view.setVisibility(View.INVISIBLE);
                    view.setTranslationX(0);
                    view.setTranslationY(0);
                    ended();
                }).start();
    }
}
