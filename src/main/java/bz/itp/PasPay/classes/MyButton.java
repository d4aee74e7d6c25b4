/*
 * Replaces the button's font with an asset font after the superclass constructor has applied the
 * XML styling. The style of the typeface already set picks the font: style 1 (Typeface.BOLD) gets
 * the bold asset and every other style gets the regular one.
 */
package bz.itp.PasPay.classes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class MyButton extends AppCompatButton {

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeFace(context);
    }

    private void setTypeFace(Context context) {

        Typeface iran_sans_async;

        int i=0;
        // Any exception while reading the style falls back to 0; ITALIC (2) and BOLD_ITALIC (3)
        // also reach the regular font.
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
