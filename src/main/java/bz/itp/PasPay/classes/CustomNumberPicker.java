/*
 * Restyles the text field inside a NumberPicker. Every child added through any of the three
 * addView overloads goes to applyFont, which gives EditText children an 18sp text size and a
 * typeface loaded from the app's assets; other children are left as they are.
 */
package bz.itp.PasPay.classes;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

public class CustomNumberPicker extends NumberPicker {

	public CustomNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void applyFont(View v){
		
		// A new Typeface is created from the asset on every call, one per added child.
		Typeface iran_sans_async= Typeface.createFromAsset(
				getContext().getAssets(),"font/iran_sans.ttf");
		
		if(v instanceof EditText){
			((EditText) v).setTextSize( 18);
			((EditText) v).setTypeface(iran_sans_async);
		}
	}
	
	  @Override
	  public void addView(View v) {
	    super.addView(v);

	    applyFont(v);
	  }

	  @Override
	  public void addView(View v, int index, ViewGroup.LayoutParams params) {
	    super.addView(v, index, params);
	    
	    applyFont(v);
	  }

	  @Override
	  public void addView(View v, ViewGroup.LayoutParams params) {
	    super.addView(v, params);
	    
	    applyFont(v);
	  }
}
