package bz.itp.PasPay.classes;

/*
 * A code and a name: a reagent (customer code, full name) or a unit of goods (unit id, unit name;
 * GetUnits rows carry a code between the two, which nothing reads).
 */
public class ContactItem {
    private String code, name;

    public ContactItem(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public ContactItem(String code, String unitCode, String name) {
        this(code, name);
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return name;
    }

    public String getUnitId() {
        return code;
    }

    public String getUnitName() {
        return name;
    }
}
