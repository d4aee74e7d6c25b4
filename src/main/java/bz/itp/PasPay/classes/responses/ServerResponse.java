/*
 * Carries one reply record from the server: plain fields filled through setters and read back
 * through getters, with a few numeric codes turned into flags. setProgressCode, setState and
 * setApprovedCode map codes onto inProgress, reversed and approved, and getProgressCode,
 * getReversedCode and getApprovedCode turn those flags back into codes. A second set of setters
 * for history rows writes into the same fields as the general ones, so a field's meaning depends
 * on which setters filled it. getMaskedPan and formatDateTime derive display text from the card
 * number and the date-time.
 */
package bz.itp.PasPay.classes.responses;

import bz.itp.PasPay.classes.DialogHelper;

import java.io.Serializable;

public class ServerResponse implements Serializable {

    private int state;

    private int sequence;

    private String fullName;

    private String accountNumber;

    private String amount;

    private String pan;

    private String bankName;

    private String token;

    private String message;

    private String senderName = "";

    private String receiverName = "";

    private int statusCode;

    private String details;

    private String extraInfo;

    private String referenceNumber;

    private String trackingCode;

    private String dateTime;

    private boolean approved;

    private boolean inProgress;

    private boolean reversed;

    private boolean offline = false;

    public boolean isOffline() {
        return offline;
    }

    private String receiptText;

    public ServerResponse() {
        details = "";
    }

    /**
     * Only this constructor sets offline, and it leaves details null, unlike the no-argument
     * constructor, which sets details to "".
     */
    public ServerResponse(String token, boolean offline) {
        this.token = token;
        this.offline = offline;
    }

    private void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    private void setApproved(boolean approved) {
        this.approved = approved;
    }

    /**
     * Only code 1 means not in progress, and any other value, including 0, sets inProgress;
     * getProgressCode maps back to 1 or 0, so setting 5 reads back as 0.
     */
    public void setProgressCode(int inProgress) {
        if (inProgress == 1)
            setInProgress(false);
        else
            setInProgress(true);
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setNoAcceptor(boolean value) {

    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setNote(String receiverMobileNumber) {

    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    /**
     * State 0 clears reversed and 1 sets it; any other state is stored but leaves reversed as it
     * was.
     */
    public void setState(int state) {
        this.state = state;

        if (state == 0) {
            setReversed(false);
        } else if (state == 1) {
            setReversed(true);
        }
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public void setTrackingCode(String trackingCode) {
        this.trackingCode = trackingCode;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setReceiptText(String receiptText) {
        this.receiptText = receiptText;
    }

    /**
     * Code 0 means approved and any other code means not approved; getApprovedCode returns 0 or 1,
     * so a code of 7 reads back as 1.
     */
    public void setApprovedCode(int approved) {
        setApproved(approved == 0);
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    // the names the history (25000) rows are parsed with
    public void setAcceptorCode(String acceptorCode) {
        // Each of these setters overwrites a field that a general setter also fills: acceptor code
        // goes to fullName, acceptor name to accountNumber, terminal code to trackingCode and so
        // on, so a row reads back through the general getters and whichever setter ran last wins.
        this.fullName = acceptorCode;
    }

    public void setAcceptorName(String acceptorName) {
        this.accountNumber = acceptorName;
    }

    public void setTerminalCode(String terminalCode) {
        this.trackingCode = terminalCode;
    }

    public void setAcceptorExtra(String acceptorExtra) {
        this.message = acceptorExtra;
    }

    public void setTrnTypeName(String trnTypeName) {
        this.details = trnTypeName;
    }

    public void setTrnNumber(String trnNumber) {
        this.receiptText = trnNumber;
    }

    public void setTrnTypeCode(int trnTypeCode) {
        // The code is stored as decimal text, so 12 reads back from getExtraInfo as "12".
        this.extraInfo = String.valueOf(trnTypeCode);
    }

    public void setDescription(String description) {
        this.token = description;
    }

    public void setRefNumber(String refNumber) {
        this.referenceNumber = refNumber;
    }

    public void setResultCode(int resultCode) {
        // Goes through setState, so a result code of 1 also marks the record reversed.
        setState(resultCode);
    }

    public void setCustomerCode(String customerCode) {
        this.bankName = customerCode;
    }

    public void setCreditNo(String creditNo) {
        this.senderName = creditNo;
    }

    public void setCardNumber(String cardNumber) {
        this.pan = cardNumber;
    }

    public int getProgressCode() {
        if (inProgress)
            return 0;
        else
            return 1;
    }

    public String getFullName() {
        return fullName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getAmount() {
        return amount;
    }

    public String getPan() {
        return pan;
    }

    public String getBankName() {
        return bankName;
    }

    public String getToken() {
        return token;
    }

    public String getMessage() {
        return message;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getReceiverName() {
        return receiverName;
    }

    /**
     * Throws NullPointerException when pan has not been set.
     */
    public String getMaskedPan() {
        return maskPan(pan);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public String getFormattedAmount() {
        return DialogHelper.formatNumber(amount);
    }

    /**
     * Replaces positions 6 to 11 and any no-break space (char 160) with '*', then collapses each
     * run of six stars into one. "1111222233334444" becomes "111122*4444", while a 10-digit
     * "1111222233" keeps its four stars as "111122****".
     */
    private String maskPan(String pan) {
        String result = "";
        for (int i = 0; i < pan.length(); i++) {
            if ((i > 5 && i < 12) || pan.charAt(i) == 160)
                result += '*';
            else
                result += pan.charAt(i);
        }

        return result.replace("******", "*");
    }

    public String formatDateTime(int state) {
        return formatTime(dateTime, state);
    }

    /**
     * Treats the last six characters of value as hhmmss, and a value shorter than six throws. For
     * a value ending in 093015, state 2 gives "09:30", state 3 gives "09:30:15" and any other
     * state gives "".
     */
    private String formatTime(String value, int state) {
        if (value == null)
            return "";

        String str = value.substring(value.length() - 6);
        String hh = str.substring(0, 2);
        String mm = str.substring(2, 4);
        String ss = str.substring(4, 6);

        switch (state) {
            case 2:
                return hh + ":" + mm;
            case 3:
                return hh + ":" + mm + ":" + ss;
            default:
                return "";
        }
    }

    /**
     * Returns 2 for a reversed record and 0 otherwise, not the 0 or 1 given to setState.
     */
    public int getReversedCode() {
        if (reversed)
            return 2;
        else
            return 0;
    }

    public int getState() {
        return this.state;
    }

    public String getTrackingCode() {
        return trackingCode;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getReceiptText() {
        return receiptText;
    }

    /**
     * Returns a Persian success label when approved and a failure label otherwise.
     */
    public String getApprovedText() {
        if (approved)
            return "موفق";
        else
            return "ناموفق";
    }

    public int getApprovedCode() {
        if (approved)
            return 0;
        else
            return 1;
    }

    public int getSequence() {
        return sequence;
    }

    public String getDetails() {
        return details;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

}
