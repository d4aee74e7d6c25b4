/*
 * Scrolls a NestedScrollView to the bottom edge of a child view, with x fixed at 500. The scroll
 * is posted so it runs after pending layout.
 */
package bz.itp.PasPay.classes;

import android.view.View;

import androidx.core.widget.NestedScrollView;

public class ScrollHelper {
    public static void scrollToBottom(NestedScrollView scrollView, View view){
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(500, view.getBottom());
            }
        });
    }
}
