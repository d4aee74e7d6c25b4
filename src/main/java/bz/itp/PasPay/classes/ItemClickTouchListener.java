/*
 * Reports single taps on RecyclerView items to an OnItemClickListener. Each event reaching
 * onInterceptTouchEvent goes to a GestureDetector. When the detector recognizes a tap-up, the
 * child under the touch point and its adapter position are passed to the listener. Returning false
 * leaves all touch handling to the RecyclerView and its children.
 */
package bz.itp.PasPay.classes;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ItemClickTouchListener implements androidx.recyclerview.widget.RecyclerView.OnItemTouchListener {
    OnItemClickListener listener;
    GestureDetector gestureDetector;

    public ItemClickTouchListener(Context context, OnItemClickListener listener1){
        listener = listener1;

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent report true on the tap's up
                // event, which is what triggers the click.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View childView = rv.findChildViewUnder(e.getX(), e.getY());

        if(childView != null && listener != null && gestureDetector.onTouchEvent(e)){
            listener.onItemClick(childView, rv.getChildAdapterPosition(childView));
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    public interface OnItemClickListener{
        void onItemClick(View view, int pos);
    }

}
