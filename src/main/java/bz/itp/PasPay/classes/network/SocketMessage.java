/*
 * Per-request record shared between the sending thread, which creates it and polls its state, and
 * the receive thread, which fills in the response and marks it answered.
 */
package bz.itp.PasPay.classes.network;

import bz.itp.PasPay.classes.model.RequestType;

public class SocketMessage {

    // 0 while waiting, 1 once the response has arrived
    int state;
    /**
     * Matched, ignoring case, against the first field of each incoming reply.
     */
    String trxId;
    RequestType requestType;
    String response;

    public RequestType getRequestType() {
        return requestType;
    }

    public String getResponse() {
        return response;
    }

    public int getState() {
        return state;
    }

    public String getTrxId() {
        return trxId;
    }

    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTrxId(String trxId) {
        this.trxId = trxId;
    }
}
