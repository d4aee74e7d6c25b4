/*
 * Staggered entrance animations for views. A position of -1 marks a header, and any other position
 * delays the start in proportion to its index, so list rows appear one after another.
 * animateEntrance dispatches on animMode to one of four private routines; a mode other than 1 to 4
 * leaves the view unchanged. Each routine first puts the view in its start state, then starts an
 * AnimatorSet that brings it to rest.
 */
package bz.itp.PasPay.classes;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

public class ViewAnimations {

    // animMode: 1 slide up, 2 fade in, 3 slide in from the left, 4 slide in from the right
    public static void animateEntrance(View view, int position, int animMode) {

        switch (animMode){
            case 1:
                animateSlideVertical(view, position);
                break;
            case 2:
                animateFade(view, position);
                break;
            case 3:
                animateSlideHorizontal(view, position);
                break;
            case 4:
                animateSlideFromRight(view, position);
        }
    }

    /**
     * position is incremented so row 0 still waits 150 ms. Row 2 waits 450 ms and slides 500 px in
     * 150 ms, while a header slides 800 px at once over 450 ms. The alpha animator has no delay,
     * so the view fades in while it waits.
     */
    private static void animateSlideVertical(View view, int position) {
        boolean isHeader = position == -1;
        position++;
        long duration = 150;
        view.setTranslationY(isHeader ? 800f : 500f);
        view.setAlpha(0.f);
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator translationY = ObjectAnimator.ofFloat(view, "translationY", isHeader ? 800f : 500f, 0);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 1.f);
        translationY.setStartDelay(isHeader ? 0 : position * 150L);
        translationY.setDuration(isHeader ? duration * 3 : duration);
        set.playTogether(translationY, alpha);
        set.start();
    }

    /**
     * Rows wait position * 500 / 3 ms after the increment, so row 2 waits 500 ms; a header waits
     * 250 ms. The fade itself lasts 500 ms.
     */
    private static void animateFade(View view, int position) {
        boolean isHeader = position == -1;
        position++;
        view.setAlpha(0.f);
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 0.f, .5f, 1f);
        ObjectAnimator alphaHide = ObjectAnimator.ofFloat(view, "alpha", 0.f);
        alphaHide.start();
        alpha.setStartDelay(isHeader ? 250 : position * 500L / 3);
        alpha.setDuration(500L);
        set.play(alpha);
        set.start();
    }

    /**
     * Starts 400 px to the left. A header waits 150 ms and moves in 300 ms; row 0 waits 150 ms and
     * moves in 150 ms.
     */
    private static void animateSlideHorizontal(View view, int position) {
        boolean isHeader = position == -1;
        position++;
        long duration = 150;
        view.setTranslationX(-400);
        view.setAlpha(0.f);
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator translationX = ObjectAnimator.ofFloat(view, "translationX", -400, 0);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 1.f);
        ObjectAnimator alphaHide = ObjectAnimator.ofFloat(view, "alpha", 0.f);
        alphaHide.start();
        translationX.setStartDelay(isHeader ? 150 : position * 150L);
        translationX.setDuration(isHeader ? duration * 2 : duration);
        set.playTogether(translationX, alpha);
        set.start();
    }

    private static void animateSlideFromRight(View view, int position) {
        boolean isHeader = position == -1;
        position++;
        // getX() is read before the translation is set, so it includes any existing translation: a
        // view at left 20 with no translation starts at 420.
        float startX = view.getX() + 400;
        view.setTranslationX(startX);
        view.setAlpha(0.f);
        long duration = 150;
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator translationX = ObjectAnimator.ofFloat(view, "translationX", startX, 0);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 1.f);
        ObjectAnimator alphaHide = ObjectAnimator.ofFloat(view, "alpha", 0.f);
        alphaHide.start();
        translationX.setStartDelay(isHeader ? 150 : position * 150L);
        translationX.setDuration(isHeader ? duration * 2 : duration);
        set.playTogether(translationX, alpha);
        set.start();
    }
}
