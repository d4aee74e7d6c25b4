/*
 * A TextView with an extra setText overload that takes a justify flag.
 */
package bz.itp.PasPay.classes.customObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose text can be set justified (inter-word) on devices that support it.
 */
@SuppressLint("AppCompatCustomView")
public class TextViewEx extends TextView {

    /**
     * Only the attribute-set constructor exists, so the view can be inflated from layouts but not
     * built from a Context alone.
     */
    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * On API 26 and above, the flag selects inter-word justification or none before the text is
     * set. On older versions the flag is ignored and the text is set as usual.
     */
    public void setText(String text, boolean justify) {
        if (Build.VERSION.SDK_INT >= 26)
            setJustificationMode(justify ? Layout.JUSTIFICATION_MODE_INTER_WORD : Layout.JUSTIFICATION_MODE_NONE);
        setText(text);
    }
}
