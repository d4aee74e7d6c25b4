/*
 * Serializable record filled by one of two constructors. The no-argument form empties the
 * descriptive text fields, while the five-argument form sets name, label, pin, card number and a
 * numeric rank. Several getters return a field under another name, and getCardNumber masks the
 * stored card number on each read. setStatus stores a status code and derives a display text,
 * which getKey joins to the code.
 */
package bz.itp.PasPay.classes.customObject;

import java.io.Serializable;

public class Sheba implements Serializable {


    private String subtitle, name, statusText, title, number, region, description, status;

    private String acceptorCode, terminalCode, sheba, bank, regDate, customerCode, message;

    /**
     * These are package-private rather than private. Here only the five-argument constructor sets
     * them, and getShaba, getAccountNumber and getCardNumber read them.
     */
    String label, pin, cardNumber;

    private int rank = 0;

    private int id;

    /**
     * statusText, label, pin, cardNumber and the fields in the second group stay null here.
     */
    public Sheba() {
        name = "";
        subtitle = "";
        title = "";
        number = "";
        region = "";
        description = "";
        status = "";
    }


    /**
     * rank goes through Integer.valueOf, so "3" becomes 3, and null or non-numeric text throws
     * NumberFormatException.
     */
    public Sheba(String name, String label, String pin, String cardNumber, String rank) {
        this.name = name;
        this.label = label;
        this.pin = pin;
        this.cardNumber = cardNumber;
        this.rank = Integer.valueOf(rank);

    }

    /**
     * Replaces indexes 6 to 11 and any no-break space with "*", then collapses each run of six
     * stars into one. For example, "1234567890123456" becomes "123456******3456" and then
     * "123456*3456". A null input throws from length().
     */
    private String maskDigits(String inputNumber) {
        String out = "";

        for (int i = 0; i < inputNumber.length(); i++) {
            if ((i > 5 && i < 12) || inputNumber.charAt(i) == '\u00A0') {
                out += "*";
            } else {
                out += inputNumber.charAt(i);
            }
        }

        return out.replace("******", "*");
    }



    public String getSubtitle() {
        return subtitle;
    }


    /**
     * Returns pin, not a separate account field. In the same way, getBankName returns name and
     * getShaba returns label.
     */
    public String getAccountNumber() {
        return pin;
    }

    public String getBankName() {
        return name;
    }

    public String getCardNumber() {
        return maskDigits(cardNumber);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }


    public int getRank() {
        return rank;
    }

    public String getRegion() {
        return region;
    }

    public String getShaba() {
        return label;
    }

    /**
     * Joins status and statusText with "#". Before setStatus runs, this gives "#null" for the
     * no-argument constructor and "null#null" for the five-argument one.
     */
    public String getKey() {
        return status + "#" + statusText;
    }

    public String getNumber() {
        return number;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }


    public void setName(String name) {
        this.name = name;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public void setNotes(String notes) {
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * A null status throws NullPointerException from the switch, after the field has already been
     * assigned.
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
            // Any code other than "1", such as "0" or "", gets the same text as "2".
            default:
                statusText = "\u063a\u06cc\u0631 \u0641\u0639\u0627\u0644";

        }
    }

    public void setExtra(String extra) {
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStatus() {
        return status;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSelected(String selected) {
    }

    public String getAcceptorCode() {
        return acceptorCode;
    }

    public void setAcceptorCode(String acceptorCode) {
        this.acceptorCode = acceptorCode;
    }

    public String getTerminalCode() {
        return terminalCode;
    }

    /**
     * Reads the same field as getTerminalCode, just as getDate reads regDate.
     */
    public String getTerminal() {
        return terminalCode;
    }

    public void setTerminalCode(String terminalCode) {
        this.terminalCode = terminalCode;
    }

    public String getSheba() {
        return sheba;
    }

    public void setSheba(String sheba) {
        this.sheba = sheba;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getRegDate() {
        return regDate;
    }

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

}
