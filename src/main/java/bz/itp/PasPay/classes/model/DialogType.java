/*
 * Numbers the acceptor, terminal and Sheba dialog types 1, 2 and 3, returned by getValue.
 */
package bz.itp.PasPay.classes.model;

public enum DialogType {
    AcceptorDialog(1),
    TerminalDialog(2),
    ShebaDialog(3);
    private int id;

    DialogType(int id){
        this.id = id;
    }

    public int getValue() {
        return id;
    }

}
