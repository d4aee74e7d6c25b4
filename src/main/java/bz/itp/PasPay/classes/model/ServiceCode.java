/*
 * Assigns Update, DeActive and Transaction the service codes 300, 301 and 302, returned by
 * getCode.
 */
package bz.itp.PasPay.classes.model;

public enum ServiceCode {
    Update(300),
    DeActive(301),
    Transaction(302);
    private int id;
    ServiceCode(int id) {
        this.id = id;
    }

    public int getCode() {
        return id;
    }
}
