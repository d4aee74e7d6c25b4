package bz.itp.PasPay.classes.customObject;

import java.io.Serializable;

public class PaymentParams implements Serializable {

    private String holderName, email, phone;

    public PaymentParams() {
        resetFields();
    }

    private void resetFields() {
        holderName = "";
        email = "";
        phone = "";
    }

    public String getHolderName() {
        return holderName;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }


    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
