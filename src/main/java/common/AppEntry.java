/*
 * Carries one installed app's icon, label, package name and strength for a row of the app list.
 * The strength is 0 for none or 1 to 3, and the setters only assign those fixed values. The fields
 * are public, and nothing here writes the strength back to storage.
 */
package common;

import android.graphics.drawable.Drawable;

/**
 * One row of the app list: an app and the strength, 0 to 3, stored for it.
 */
public class AppEntry {

    public Drawable icon;
    public String label;
    public int strength;
    public String packageName;

    public AppEntry(Drawable icon, String label, int strength, String packageName) {
        this.icon = icon;
        this.label = label;
        this.strength = strength;
        this.packageName = packageName;
    }

    public void setStrength1() {
        strength = 1;
    }

    public void setStrength2() {
        strength = 2;
    }

    public void setStrength3() {
        strength = 3;
    }

    public void resetStrength() {
        strength = 0;
    }
}
