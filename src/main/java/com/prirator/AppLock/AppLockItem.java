package com.prirator.AppLock;

import android.graphics.drawable.Drawable;

/**
 * One row of the app lists: the app's label, package and icon, and whether it is switched on.
 */
public class AppLockItem {
    private String name;
    private String packageName;
    private Drawable image;
    private boolean state;

    public AppLockItem(String name, String packageName, Drawable image, boolean state) {
        this.name = name;
        this.packageName = packageName;
        this.image = image;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getImage() {
        return image;
    }

    public boolean getState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }
}
