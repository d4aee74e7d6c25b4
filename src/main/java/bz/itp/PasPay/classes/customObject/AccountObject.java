package bz.itp.PasPay.classes.customObject;

import bz.itp.PasPay.utils.AppUtils;
import java.io.Serializable;

public class AccountObject implements Serializable {


    private String title, subtitle, accountNumber, phoneNumber, expiry, code;

    public AccountObject(String title, String subtitle, String accountNumber, String phoneNumber, String expiry, String code) {
        this.title = title;
        this.subtitle = subtitle;
        this.accountNumber = accountNumber;
        this.phoneNumber = phoneNumber;
        this.expiry = expiry;
        this.code = code;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setCode(String code) {
    }

    public String getPhoneNumber() {
        return AppUtils.addThousandSeparators(phoneNumber);
    }

    public String getCode() {
        return code;
    }

    public String getAccountNumber() {
        return AppUtils.addThousandSeparators(accountNumber);
    }

    public String getExpiry() {
        return AppUtils.addThousandSeparators(expiry);
    }


}
