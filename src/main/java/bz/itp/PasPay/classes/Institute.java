/*
 * Keeps an institute's id, code and name from a four-value constructor. The title argument is
 * accepted but not stored, so no getter returns it.
 */
package bz.itp.PasPay.classes;

public class Institute {
    private String id, code, name;

    public Institute(String id, String code, String title, String name) {
        this.id = id;
        this.code = code;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
