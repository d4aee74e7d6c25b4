/*
 * Receives the result of an asynchronous SOAP call.
 */
package bz.itp.PasPay;

public interface SoapCallback {
    void onResult(Object result);
}
