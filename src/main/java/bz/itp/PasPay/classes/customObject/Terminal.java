package bz.itp.PasPay.classes.customObject;

import java.io.Serializable;

public class Terminal implements Serializable {

    private String name = "", number = "", region = "", title = "", subtitle = "", description = "", label = "", alias = "", statusText, code = "";


    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getTitle() {
        return title;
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

    public String getKey() {
        return code + "#" + statusText;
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
        this.title = title;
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

    public void setRegion(String region) {
        this.region = region;
    }
}
