/*
 * Serializable holder of a single string, null until setValue is called.
 */
package bz.itp.PasPay.classes.customObject;

import java.io.Serializable;

public class ConfigValue  implements Serializable {


    private String Value;

    public String getValue() {
        return Value;
    }

    public void setValue(String value) {
        Value = value;
    }
}
