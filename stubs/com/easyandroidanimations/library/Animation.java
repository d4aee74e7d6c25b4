/*
 * Stand-in for EasyAndroidAnimations' Animation (com.easyandroidanimations.library; library not
 * served): only the members this app calls.
 */
package com.easyandroidanimations.library;

public abstract class Animation {

    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_RIGHT = 2;
    public static final int DIRECTION_UP = 3;
    public static final int DIRECTION_DOWN = 4;

    public abstract void animate();
}
