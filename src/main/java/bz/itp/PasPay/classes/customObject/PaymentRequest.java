/*
 * Serializable payment request record carried as a set of getters and setters. timestamp and total
 * are kept as longs but can be set from text, which is parsed, while getTimestamp hands the value
 * back as text. The status object lives in one field, holder, which setHolder and setStatus both
 * write.
 */
package bz.itp.PasPay.classes.customObject;

import bz.itp.PasPay.classes.model.MessageStatus;
import java.io.Serializable;

public class PaymentRequest implements Serializable {

    /**
     * The fields from here to id start as empty strings or zero, so a new object returns "" or 0
     * from their getters, not null. holder is the exception and starts null.
     */
    private int type = 0;
    private String bankName = "";
    private String branchCode = "";
    private String accountTitle = "";
    private String iban = "";
    private String amount = "";
    private String trackingCode = "";
    private String description = "";
    private long timestamp = 0L;
    private long total = 0L;
    private String statusText = "";
    private MessageStatus holder;
    private String note = "";
    private int id = 0;
    /**
     * These start null, unlike the fields above.
     */
    private String rrn, payerAccount, subject, requestDate, payerName, mobile, currency;
    private String acceptorId, terminalCode, traceNo, additionalData;
    private long requestTime, responseTime;


    /**
     * Long.parseLong turns "12345" into 12345. Null, empty or non-digit text, or a value beyond
     * the long range, throws NumberFormatException and leaves timestamp unchanged.
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = Long.parseLong(timestamp);
    }

    public void setTrackingCode(String trackingCode) {
        this.trackingCode = trackingCode;
    }


    public String getAccountTitle() {
        return accountTitle;
    }

    public String getBranchCode() {
        return branchCode;
    }

    public int getType() {
        return type;
    }

    public String getBankName() {
        return bankName;
    }

    public MessageStatus getHolder() {
        return holder;
    }

    /**
     * Amount is kept as text with no parsing or formatting, unlike total.
     */
    public String getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public long getTotal() {
        return total;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getIban() {
        return iban;
    }

    public String getNote() {
        return note;
    }

    /**
     * Converts back with String.valueOf, so text with leading zeros does not round-trip:
     * setTimestamp("0042") followed by getTimestamp() gives "42".
     */
    public String getTimestamp() {
        return String.valueOf(timestamp);
    }

    public String getTrackingCode() {
        return trackingCode;
    }

    public void setAccountTitle(String accountTitle) {
        this.accountTitle = accountTitle;
    }

    public void setBranchCode(String branchCode) {
        this.branchCode = branchCode;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setHolder(MessageStatus holder) {
        this.holder = holder;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    /**
     * Parses like setTimestamp(String), so "-5" is accepted as -5 and bad text throws
     * NumberFormatException. The long overload stores its value directly.
     */
    public void setTotal(String total) {
        this.total = Long.parseLong(total);
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public void setIban(String iban) {
        this.iban = iban;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Overload that takes the number directly, with no parsing.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Writes the same holder field as setHolder, so whichever runs last decides what getHolder
     * returns.
     */
    public void setStatus(MessageStatus status) {
        this.holder = status;
    }

    public String getRrn() {
        return rrn;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public String getPayerAccount() {
        return payerAccount;
    }

    public void setPayerAccount(String payerAccount) {
        this.payerAccount = payerAccount;
    }

    public String getSubject() {
        return subject;
    }

    public String getRequestDate() {
        return requestDate;
    }

    public void setRequestDate(String requestDate) {
        this.requestDate = requestDate;
    }

    public String getPayerName() {
        return payerName;
    }

    public void setPayerName(String payerName) {
        this.payerName = payerName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setAcceptorId(String acceptorId) {
        this.acceptorId = acceptorId;
    }

    public void setTerminalCode(String terminalCode) {
        this.terminalCode = terminalCode;
    }

    public void setTraceNo(String traceNo) {
        this.traceNo = traceNo;
    }

    public void setAdditionalData(String additionalData) {
        this.additionalData = additionalData;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

}
