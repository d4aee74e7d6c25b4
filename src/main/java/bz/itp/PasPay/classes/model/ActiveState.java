/*
 * Maps Active to 1 and DeActive to 0, read back through getValue.
 */
package bz.itp.PasPay.classes.model;

public enum ActiveState {
    Active(1),
    DeActive(0);
    private int id;
    ActiveState(int id) {
        this.id = id;
    }

    public int getValue() {
        return id;
    }
}
