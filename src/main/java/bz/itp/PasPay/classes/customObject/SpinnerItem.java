/*
 * Serializable code and name pair with alias accessors. getId and setId use the same code field,
 * and getLabel returns name. Both fields start as empty strings.
 */
package bz.itp.PasPay.classes.customObject;

import java.io.Serializable;

public class SpinnerItem implements Serializable {

    private String code = "";
    private String name = "";

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getId() {
        return code;
    }

    public void setId(String id) {
        this.code = id;
    }

    public String getLabel() {
        return name;
    }

}
