/*
 * Stand-in for ViewEffect (anim.view.effect; library not served): only the members this app
 * calls. Shakes the view sideways.
 */
package anim.view.effect;

import android.animation.ObjectAnimator;
import android.view.View;

public class ViewEffect {

    private final View view;
    private int duration = 500;

    public ViewEffect(View view) {
        this.view = view;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void start() {
        float d = 12 * view.getResources().getDisplayMetrics().density;
        ObjectAnimator shake = ObjectAnimator.ofFloat(view, "translationX",
                0, d, -d, d, -d, d / 2, -d / 2, 0);
        shake.setDuration(duration);
        shake.start();
    }
}
