/*
 * Replaces the text view's font with an asset font once the superclass constructor has applied the
 * XML styling. Style 1 (Typeface.BOLD) of the existing typeface selects the bold asset, and any
 * other style selects the regular one.
 */
package bz.itp.PasPay.classes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MyTextView extends AppCompatTextView {

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeFace(context);
    }

    private void setTypeFace(Context context) {

        Typeface iran_sans_async;

        int i=0;
        // Any exception while reading the style falls back to 0; ITALIC (2) and BOLD_ITALIC (3)
        // reach the default branch too.
        try {
            i = this.getTypeface().getStyle();
        }catch (Exception e){
            i=0;
        }

        switch (i)
        {
            case 1:
                iran_sans_async= Typeface.createFromAsset(context.getAssets(),"font/iran_sans_bold.ttf");
                break;
            default:
                iran_sans_async= Typeface.createFromAsset(context.getAssets(),"font/iran_sans.ttf");
        }

        setTypeface(iran_sans_async);
    }


    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

    }

}
