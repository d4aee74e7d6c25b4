package bz.itp.PasPay.classes.customObject;

import android.graphics.Paint;

public class TextWrapper {

    private static final Paint textPaint = new Paint();

    public static Object[] wrapText(String text, Paint paint, float spaceWidth, float xLineLength) {
        String[] words = text.split("\\s"); //get words
        String textLine = ""; //create empty line to wrap text to
        float measuredWidth = xLineLength; //measure current space

        for (String word : words) { //loop into words
            float wordLength = paint.measureText(word); //get length of word
            float widthLeft = measuredWidth - wordLength; //measure width left after adding word

            //also put a space after the word, we need to take that into account as well
            if (widthLeft <= 0) { //spacing <= 0 ergo, cannot add 'word'
                return new Object[]{textLine, widthLeft + wordLength + spaceWidth}; //return line that fit in
            }
            //add word
            textLine += word + " ";
            measuredWidth = widthLeft - spaceWidth; //each time we add a word we need to take that width into account
        }

        if (paint.measureText(text) <= xLineLength) {
            return new Object[]{text, Float.MIN_VALUE};
        } else
            return new Object[]{textLine, measuredWidth}; //return whole line
    }


}
