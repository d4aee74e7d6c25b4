/*
 * Serializable holder of a service reply's bank id, code, message, reference, amount and date. The
 * seven-argument constructor sets these once and getters read them back. The no-argument
 * constructor leaves every field null, and there are no setters that store them later.
 */
package bz.itp.PasPay.classes;

import java.io.Serializable;

public class ServiceResult implements Serializable {
    private String bankId, code, message, reference, amount, date;

    public ServiceResult(){

    }

    public ServiceResult(String bankId, String code, String message, String reference, String amount, String date, String refNo) {
        this.bankId = bankId;
        this.code = code;
        this.message = message;
        this.reference = reference;
        this.amount = amount;
        this.date = date;
    }

    public String getBankId() {
        return bankId;
    }

    public String getReference() {
        return reference;
    }

    public String getAmount() {
        return amount;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }

    public void setRemark(String s) {
    }
}
