/*
 * Holds one shared setting: the chat page size, fixed at 10.
 */
package bz.itp.PasPay.classes.constants;

public class Constants {

    public static final Integer chatPageSize = 10;

}
