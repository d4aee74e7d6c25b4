/*
 * Holds one record of text fields plus two short state codes, filled either through the
 * fourteen-argument constructor or through setters, and read back through getters. No method
 * parses, validates or computes anything, so amounts and dates stay exactly as the caller supplied
 * them. getItems and getCountry both return factorId rather than fields of their own.
 */
package bz.itp.PasPay.classes;

public class Factor {
    private String id;

    private String title;

    private String date;

    private String code;

    private String subject;

    private String sender;

    private String receiver;

    /**
     * Kept as text, so any arithmetic on amount or finalAmount needs the caller to parse them
     * first.
     */
    private String amount;

    private String finalAmount;

    private String factorType;

    public short getAcceptState() {
        return acceptState;
    }

    public short getPayState() {
        return payState;
    }

    /**
     * Both state codes default to 0 when the no-argument constructor is used; this class attaches
     * no meaning to their values.
     */
    private short acceptState;

    private short payState;

    private String factorId;

    private String number;

    /**
     * All twelve text parameters are Strings, so swapping two arguments still compiles; factorId
     * and number come after factorType rather than in field order, and the two shorts come last.
     */
    public Factor(String id, String title, String date, String code, String subject, String sender, String receiver, String amount, String finalAmount, String factorType, String factorId, String number, short acceptState, short payState) {
        this.id = id;
        this.title = title;
        this.date = date;
        this.code = code;
        this.subject = subject;
        this.sender = sender;
        this.receiver = receiver;
        this.amount = amount;
        this.finalAmount = finalAmount;
        this.factorType = factorType;
        this.factorId = factorId;
        this.number = number;
        this.acceptState = acceptState;
        this.payState = payState;
    }

    /**
     * Leaves every String field null and both states 0 until setters fill them.
     */
    public Factor() {
    }



    public String getReceiver() {
        return receiver;
    }

    public String getAmount() {
        return amount;
    }

    public String getNumber() {
        return number;
    }

    public String getFactorId() {
        return factorId;
    }

    /**
     * Returns factorId, the same value as getFactorId.
     */
    public String getItems() {
        return factorId;
    }

    /**
     * Also returns factorId.
     */
    public String getCountry() {
        return factorId;
    }

    public String getDate() {
        return date;
    }

    public String getFactorType() {
        return factorType;
    }

    public String getFinalAmount() {
        return finalAmount;
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getSender() {
        return sender;
    }

    public String getSubject() {
        return subject;
    }
    public String getTitle() {
        return title;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setAcceptState(short acceptState) {
        this.acceptState = acceptState;
    }

    public void setPayState(short payState) {
        this.payState = payState;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }
    public void noOp(String s){

    }

    public void setSelected(String selected) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setFactorId(String factorId) {
        this.factorId = factorId;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setFactorType(String factorType) {
        this.factorType = factorType;
    }

    public void setFinalAmount(String finalAmount) {
        this.finalAmount = finalAmount;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }


}
