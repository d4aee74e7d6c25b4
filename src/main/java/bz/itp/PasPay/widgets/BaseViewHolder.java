/*
 * Declares an empty class with no fields or methods.
 */
package bz.itp.PasPay.widgets;

public class BaseViewHolder {
}
