/*
 * Three action constants, each carrying the lower-camel-case name string that getActionName
 * returns.
 */
package bz.itp.PasPay.classes.model;

public enum ActionName {
    Update("update"),
    DeActive("deActive"),
    TrnReport("trnReport");
    private String name;

    ActionName(String name){
        this.name = name;
    }

    public String getActionName() {
        return name;
    }
}
