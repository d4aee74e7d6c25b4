/*
 * Stand-in for EasyAndroidAnimations' SlideInAnimation (com.easyandroidanimations.library; library
 * not served): only the members this app calls. Makes the view visible and slides it in from the
 * parent's edge named by the direction, then calls the listener.
 */
package com.easyandroidanimations.library;

import android.view.View;

public class SlideInAnimation extends SlideAnimation {

    public SlideInAnimation(View view) {
        super(view);
    }

    public SlideInAnimation setDirection(int direction) {
        this.direction = direction;
        return this;
    }

    public SlideInAnimation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public SlideInAnimation setListener(AnimationListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void animate() {
        view.animate().cancel();
        view.setTranslationX(offsetX());
        view.setTranslationY(offsetY());
        view.setVisibility(View.VISIBLE);
        view.animate().translationX(0).translationY(0).setDuration(duration)
                .withEndAction(this::ended).start();
    }
}
