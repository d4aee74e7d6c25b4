package bz.itp.PasPay.classes;

import java.io.Serializable;

public class Period implements Serializable{
    String title;
    String subtitle;
    String amount;
    String date;
    String status;
    String reference;
    String description;

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public String getStatus() {
        return status;
    }

    public String getReference() {
        return reference;
    }

    String tag;

    public String getAmount() {
        return amount;
    }

    public Period(String title, String subtitle, String amount, String date, String status, String reference, String description ) {
        this.title = title;
        this.subtitle = subtitle;
        this.amount = amount;
        this.date = date;
        this.status = status;
        this.reference = reference;
        this.description = description;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
