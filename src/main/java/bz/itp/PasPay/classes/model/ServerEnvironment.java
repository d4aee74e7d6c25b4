/*
 * Lists four server environments, each tied to an application package name string of the form
 * bz.itp.PasPay_ plus a suffix, returned by getPackageName.
 */
package bz.itp.PasPay.classes.model;

public enum ServerEnvironment {
    PBC("bz.itp.PasPay_ITP"),
    PBCTest("bz.itp.PasPay_ITPTest"),
    ECD("bz.itp.PasPay_ECD"),
    Ocean("bz.itp.PasPay_Ocean");

    private String packageName;

    ServerEnvironment(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
