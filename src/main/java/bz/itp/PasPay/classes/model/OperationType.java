/*
 * Gives the DeActive, Update and Transaction operations the codes 1, 2 and 3, returned by getCode.
 */
package bz.itp.PasPay.classes.model;

public enum  OperationType {
    DeActive(1),
    Update(2),
    Transaction(3);
    private int code;
    OperationType(int code){
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
