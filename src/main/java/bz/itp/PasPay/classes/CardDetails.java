/*
 * Holds one card's details as strings plus an integer type, and produces masked forms for display.
 * Every string field starts as an empty string, so getters and masks see no null until a setter
 * passes one. setPan strips dashes. setExpiry splits a four-character value into year and month,
 * and getExpiry joins them back in year-then-month order.
 */
package bz.itp.PasPay.classes;

import java.io.Serializable;

public class CardDetails implements Serializable {
    private String pan = "", cvv2 = "", expiryYear = "", expiryMonth = "", bankName = "", account = "", serial = "", phone = "";
    private int type;

    /**
     * Replaces the characters at indexes 6 through 11, and any char 160 (no-break space), with
     * '*'. For example, "6037991234567890" becomes "603799******7890".
     */
    private String maskDigits(String pan) {
        String maskedPan = "";
        for (int i = 0; i < pan.length(); i++) {
            maskedPan += ((i > 5 && i < 12 || pan.charAt(i) == 160) ? '*' : pan.charAt(i));
        }
        return maskedPan;
    }

    public int getType() {
        return type;
    }

    public String getMaskedPan() {
        return maskDigits(pan);
    }

    /**
     * Returns one "x" per CVV2 character, so "123" gives "xxx".
     */
    public String getCvv2Mask() {
        String mask = "";
        for (int i = 0; i < cvv2.length(); i++) {
            mask += "x";
        }
        return mask;
    }

    /**
     * Uses the same length-preserving mask as getCvv2Mask, applied to the month. getExpiryYearMask
     * does the same for the year.
     */
    public String getExpiryMonthMask() {
        String mask = "";
        for (int i = 0; i < getExpiryMonth().length(); i++) {
            mask += "x";
        }
        return mask;
    }

    public String getExpiryYearMask() {
        String mask = "";
        for (int i = 0; i < getExpiryYear().length(); i++) {
            mask += "x";
        }
        return mask;
    }

    public String getBankName() {
        return bankName;
    }

    public String getCvv2() {
        return cvv2;
    }

    public String getPan() {
        return pan;
    }


    public String getPhone() {
        return phone;
    }


    /**
     * The year comes first: year "27" and month "05" give "2705", the same order setExpiry splits.
     */
    public String getExpiry() {
        return expiryYear + expiryMonth;
    }

    public String getExpiryMonth() {
        return expiryMonth;
    }

    public String getExpiryYear() {
        return expiryYear;
    }

    public String getSerial() {
        return serial;
    }

    public String getAccount() {
        return account;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPinLength(int length) {
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setCvv2(String cvv2) {
        this.cvv2 = cvv2;
    }

    /**
     * Dashes are removed, so "6037-9912-3456-7890" is stored as 16 digits. A null pan throws.
     */
    public void setPan(String pan) {
        this.pan = pan.replaceAll("-","");
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Only a four-character value is split, with the first two characters as the year and the last
     * two as the month. Any other length leaves both fields unchanged.
     */
    public void setExpiry(String expiry) {
        if (expiry.length() == 4) {
            expiryYear = expiry.substring(0, 2);
            expiryMonth = expiry.substring(2, expiry.length());
        }
    }

    public void setExpiryMonth(String expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public void setExpiryYear(String expiryYear) {
        this.expiryYear = expiryYear;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setAccount(String accountType) {
        this.account = accountType;
    }
}
