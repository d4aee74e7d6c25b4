/*
 * Stand-in for EasyAndroidAnimations' AnimationListener (com.easyandroidanimations.library;
 * library not served).
 */
package com.easyandroidanimations.library;

public interface AnimationListener {
    void onAnimationEnd(Animation animation);
}
