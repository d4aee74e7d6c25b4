/*
 * Holds one account as six strings fixed by the constructor. No method changes them afterwards.
 * The type, number and code come back as stored, while each inventory amount passes through
 * AppUtils.addThousandSeparators every time it is read.
 */
package bz.itp.PasPay.classes.customObject;

import bz.itp.PasPay.utils.AppUtils;
import java.io.Serializable;

public class AccountObject implements Serializable {


    private String accountType, accountNumber, inventory, blockedInventory, removableInventory, code;

    public AccountObject(String accountType, String accountNumber, String inventory, String blockedInventory, String removableInventory, String code) {
        this.accountType = accountType;
        this.accountNumber = accountNumber;
        this.inventory = inventory;
        this.blockedInventory = blockedInventory;
        this.removableInventory = removableInventory;
        this.code = code;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setSelected(String selected) {
    }

    public String getBlockedInventory() {
        return AppUtils.addThousandSeparators(blockedInventory);
    }

    public String getCode() {
        return code;
    }

    /**
     * Formatting runs on each call, so the field keeps the raw string the constructor received.
     * The blocked and removable inventory getters follow the same pattern.
     */
    public String getInventory() {
        return AppUtils.addThousandSeparators(inventory);
    }

    public String getRemovableInventory() {
        return AppUtils.addThousandSeparators(removableInventory);
    }


}
