/*
 * Callback that receives a raw response string together with the request type it answers.
 */
package bz.itp.PasPay.classes.network;

import bz.itp.PasPay.classes.model.RequestType;

public interface ResponseListener {
    public void onResponse(String response, RequestType requestType);
}
