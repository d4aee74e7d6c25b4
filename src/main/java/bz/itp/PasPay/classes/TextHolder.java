/*
 * A mutable string box used as an out-parameter; toString returns the current text, which may be
 * null.
 */
package bz.itp.PasPay.classes;

public class TextHolder {
    private String text;

    public TextHolder(String text) {
        this.text = text;
    }

    public void setText(String str) {
        this.text = str;
    }

    @Override
    public String toString() {
        return this.text;
    }
}
