/*
 * Serializable group of three payment strings: acceptor id, amount and terminal code. They are
 * read and written through plain getters and setters.
 */
package bz.itp.PasPay.classes.customObject;

import java.io.Serializable;

public class PaymentParams implements Serializable {

    private String acceptorId, amount, terminalCode;

    /**
     * Starts every field as an empty string through resetFields, so a new object returns "" rather
     * than null.
     */
    public PaymentParams() {
        resetFields();
    }

    private void resetFields() {
        acceptorId = "";
        amount = "";
        terminalCode = "";
    }

    public String getAcceptorId() {
        return acceptorId;
    }

    public String getTerminalCode() {
        return terminalCode;
    }

    public String getAmount() {
        return amount;
    }


    public void setAcceptorId(String acceptorId) {
        this.acceptorId = acceptorId;
    }

    public void setTerminalCode(String terminalCode) {
        this.terminalCode = terminalCode;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
