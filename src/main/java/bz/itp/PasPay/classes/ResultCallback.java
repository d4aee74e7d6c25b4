/*
 * A callback that carries only a success or failure flag.
 */
package bz.itp.PasPay.classes;

public interface ResultCallback {
    void onResult(boolean status);
}
