/*
 * Holds one application's name, package name, label and icon; the constructor sets all four, the
 * getters read them back, and the class offers no setters.
 */
package bz.itp.PasPay.classes;

import android.graphics.drawable.Drawable;

public class AppInfo {

    String name, packageName, label;
    Drawable icon;

    public AppInfo(String name, String packageName, String label, Drawable icon){
        this.name = name;
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name;
    }

}
