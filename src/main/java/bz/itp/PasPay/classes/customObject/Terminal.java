/*
 * Serializable record of one terminal, filled one field at a time through setters. Several
 * accessor pairs are aliases over a single field: title and terminal name, code and terminal code,
 * type and terminal type, date and registration date. setStatus stores the raw status code and
 * derives a display text, which getStatus joins to the code.
 */
package bz.itp.PasPay.classes.customObject;

import java.io.Serializable;

public class Terminal implements Serializable {

    /**
     * These fields start as empty strings, except statusText, which stays null until setStatus
     * runs.
     */
    private String name = "", number = "", region = "", terminalName = "", subtitle = "", description = "", label = "", alias = "", statusText, status = "";

    /**
     * These fields start null, so their getters return null until set.
     */
    private String id, acceptorCode, terminalCode, terminalType, terminalModel, posCode, regDate, customerCode, message, address, phone, city;


    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Reads the same field as getTerminalName. setTitle and setTerminalName both write it, and the
     * last call wins.
     */
    public String getTitle() {
        return terminalName;
    }

    public String getTerminalName() {
        return terminalName;
    }

    public String getNumber() {
        return number;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the code and its derived text joined by "#", for example "1#" followed by the text
     * chosen for "1". On a new object status is "" and statusText is null, which gives "#null".
     */
    public String getStatus() {
        return status + "#" + statusText;
    }

    /**
     * Returns the raw code only, without the "#" and the display text that getStatus adds.
     */
    public String getStatusCode() {
        return status;
    }

    public String getRegion() {
        return region;
    }


    public void setLabel(String label) {
        this.label = label;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setExtra(String extra) {
    }

    public void setExtraCount(int extraCount) {

    }

    public void setTitle(String title) {
        this.terminalName = title;
    }

    public void setTerminalName(String terminalName) {
        this.terminalName = terminalName;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    /**
     * A null status throws NullPointerException from the switch, after the field has already been
     * set to null.
     */
    public void setStatus(String status) {
        this.status = status;
        switch (status) {
            case "1":
                // active code
                statusText = "\u0641\u0639\u0627\u0644";
                break;
            case "2":
                // deactive code
                statusText = "\u063a\u06cc\u0631 \u0641\u0639\u0627\u0644";
                break;
            // Every code other than "1", such as "0" or "", gets the same text as "2".
            default:
                statusText = "\u063a\u06cc\u0631 \u0641\u0639\u0627\u0644";

        }
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Stores the number as decimal text, so 42 becomes "42", the same as setId("42").
     */
    public void setId(int id) {
        this.id = String.valueOf(id);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Alias for getTerminalCode. setCode and setTerminalCode write the same field.
     */
    public String getCode() {
        return terminalCode;
    }

    public void setCode(String code) {
        this.terminalCode = code;
    }

    public String getTerminalCode() {
        return terminalCode;
    }

    public void setTerminalCode(String terminalCode) {
        this.terminalCode = terminalCode;
    }

    public String getAcceptorCode() {
        return acceptorCode;
    }

    public void setAcceptorCode(String acceptorCode) {
        this.acceptorCode = acceptorCode;
    }

    public String getTerminalType() {
        return terminalType;
    }

    /**
     * Alias for getTerminalType, reading the same field.
     */
    public String getType() {
        return terminalType;
    }

    public void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

    public String getTerminalModel() {
        return terminalModel;
    }

    public void setTerminalModel(String terminalModel) {
        this.terminalModel = terminalModel;
    }

    public String getPosCode() {
        return posCode;
    }

    public void setPosCode(String posCode) {
        this.posCode = posCode;
    }

    public String getRegDate() {
        return regDate;
    }

    /**
     * Alias for getRegDate, reading the same field.
     */
    public String getDate() {
        return regDate;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
