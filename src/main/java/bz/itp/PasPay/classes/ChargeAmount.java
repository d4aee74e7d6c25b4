/*
 * Pairs an integer amount and its display label with the id of the group it belongs to. The values
 * are fixed at construction and only read afterwards.
 */
package bz.itp.PasPay.classes;

public class ChargeAmount {
    private int groupId, amount;
    private String label;

    public ChargeAmount(int groupId, int amount, String label) {
        this.groupId = groupId;
        this.amount = amount;
        this.label = label;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getAmount() {
        return amount;
    }

    public String getLabel() {
        return label;
    }
}
