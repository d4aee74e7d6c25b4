package bz.itp.PasPay.classes.customObject;

import java.io.Serializable;

public class Sheba implements Serializable {


    private String subtitle, name, statusText, title, number, region, description, code;

    String label, pin, cardNumber;

    private int rank = 0;

    public Sheba() {
        name = "";
        subtitle = "";
        title = "";
        number = "";
        region = "";
        description = "";
        code = "";
    }


    public Sheba(String name, String label, String pin, String cardNumber, String rank) {
        this.name = name;
        this.label = label;
        this.pin = pin;
        this.cardNumber = cardNumber;
        this.rank = Integer.valueOf(rank);

    }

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


    public String getPin() {
        return pin;
    }

    public String getName() {
        return name;
    }

    public String getMaskedCardNumber() {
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

    public String getLabel() {
        return label;
    }

    public String getKey() {
        return code + "#" + statusText;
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

    public void setCode(String code) {
        this.code = code;
        switch (code) {
            case "1":
                // active code
                statusText = "\u0641\u0639\u0627\u0644";
                break;
            case "2":
                // deactive code
                statusText = "\u063a\u06cc\u0631 \u0641\u0639\u0627\u0644";
                break;
            default:
                statusText = "\u063a\u06cc\u0631 \u0641\u0639\u0627\u0644";

        }
    }

    public void setExtra(String extra) {
    }

    public void setNumber(String number) {
        this.number = number;
    }

}
