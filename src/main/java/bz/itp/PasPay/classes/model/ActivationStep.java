/*
 * Numbers the three activation steps, sending the phone number, sending the code and cancelling
 * the code, as 1 to 3.
 */
package bz.itp.PasPay.classes.model;

public enum ActivationStep {
    SendPhoneNumber(1),
    SendActivationCode(2),
    CancelActivationCode(3);
    private int id;

    ActivationStep(int id){
        this.id = id;
    }

    public int getValue() {
        return id;
    }
}
