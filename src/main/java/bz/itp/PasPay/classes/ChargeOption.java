/*
 * Holds an option id and a label, tagged with a group id. All three are set once in the
 * constructor and exposed through getters.
 */
package bz.itp.PasPay.classes;

public class ChargeOption {
    private int groupId, id;
    private String label;

    public ChargeOption(int groupId, int id, String label) {
        this.groupId = groupId;
        this.id = id;
        this.label = label;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
