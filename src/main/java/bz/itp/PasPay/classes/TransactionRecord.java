/*
 * Serializable record of one transaction's reply fields, filled through setters and read back for
 * display. Most string fields start empty, while receiptNo, reference, message, statusText and
 * balance stay null until set. The message field is shared, so setMessage and setAmountLimit write
 * the value that both getMessage and getAmountLimit return.
 */
package bz.itp.PasPay.classes;

import java.io.Serializable;

public class TransactionRecord implements Serializable {
    private String bankName = "", accountNo = "", receiptNo, reference, amount = "", dateTime ="", cardNo = "",
            merchantName = "", message, traceNo = "", terminal = "", statusCode = "", statusText, balance;
    private boolean successful;

    public void setResultCode(int resultCode) {
    }

    public void setTraceNo(String traceNo) {
        this.traceNo = traceNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    /**
     * Splits the code on "#", so "2#blocked" stores code "2" and text "blocked", and extra parts
     * are ignored. Without a "#", code "1" gets one fixed label and any other code gets the other.
     * A null argument throws.
     */
    public void setStatusCode(String statusCode) {
        String[] splited = statusCode.split("#");
        if(splited.length>1){
            this.statusCode = splited[0];
            this.statusText = splited[1];
        }else{
            this.statusCode = statusCode;
            switch (statusCode){
                case "1":
                    statusText = "فعال";
                    break;
                default:
                    statusText = "غیر فعال";
                    break;
            }
        }
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getReference() {
        return reference;
    }

    public String getBankName() {
        return bankName;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getMessage() {
        return message;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getTraceNo() {
        return traceNo;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public String getBalance() {
        return balance;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getStatusCode() {
        return statusCode;
    }

    /**
     * Returns the same stored value as getStatusCode, which is the part before any "#".
     */
    public String getStatusCodeRaw() {
        return statusCode;
    }

    public String getAmount() {
        return amount;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /**
     * Returns the successful flag, the same value as isSuccessful.
     */
    public boolean isFavourite() {
        return successful;
    }

    // the acceptor's amount limit (reply field 8) is set through setMessage
    public String getAmountLimit() {
        return message;
    }

    /**
     * Writes into message, so it replaces any text set by setMessage, and setMessage replaces it
     * in turn.
     */
    public void setAmountLimit(String amountLimit) {
        this.message = amountLimit;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setBankName(String bankName){
        this.bankName = bankName;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setCheckDigit(String checkDigit) {
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }
}
