/*
 * Numbers six message outcomes from 1 to 6, Send through Fail, and returns them through getCode.
 */
package bz.itp.PasPay.classes.model;

public enum MessageStatus {
    Send(1),
    FailToSend(2),
    FailToReceive(3),
    TrueData(4),
    Success(5),
    Fail(6);

    private int id;

    MessageStatus(int id) {
        this.id = id;
    }

    public int getCode() {
        return id;
    }
}
