package com.prirator.AppLock;

import java.util.ArrayList;

/**
 * Process-wide list of locked apps as two parallel lists: index i of pass is the PIN of the
 * package at index i of name. Stored as JSON with the fields name and pass, the shape that
 * NotificationService.AppItemList reads.
 */
public class AppItemList {
    private static final AppItemList ourInstance = new AppItemList();
    private ArrayList<String> name = new ArrayList<>();
    private ArrayList<String> pass = new ArrayList<>();

    public static AppItemList getInstance() {
        return ourInstance;
    }

    private AppItemList() {
    }

    /**
     * Stores the given lists themselves, not copies.
     */
    public void setData(ArrayList<String> name, ArrayList<String> pass) {
        this.name = name;
        this.pass = pass;
    }

    /**
     * Adds the package with its PIN, or sets the new PIN when the package is already there.
     */
    public void addItem(String packageName, String password) {
        int id = name.indexOf(packageName);
        if (id != -1) {
            pass.set(id, password);
        } else {
            name.add(packageName);
            pass.add(password);
        }
    }

    public void removeItem(String packageName) {
        int id = name.indexOf(packageName);
        if (id != -1) {
            name.remove(id);
            pass.remove(id);
        }
    }

    public boolean isAppProtected(String packageName) {
        return name.contains(packageName);
    }

    /**
     * The PIN of the package, or "" when it is not locked.
     */
    public String getPass(String packageName) {
        int id = name.indexOf(packageName);
        if (id == -1) return "";
        return pass.get(id);
    }

    public ArrayList<String> getNameList() { return this.name;}
    public ArrayList<String> getPassList() { return this.pass;}
}
