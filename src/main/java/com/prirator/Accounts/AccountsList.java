package com.prirator.Accounts;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton holding accounts as seven parallel lists. Index i in every list describes
 * the same account, so all lists must stay the same length.
 */
public class AccountsList {
    private static final AccountsList ourInstance = new AccountsList();
    private ArrayList<String> siteName = new ArrayList<>();
    private ArrayList<String> loginText = new ArrayList<>();
    private ArrayList<String> passText = new ArrayList<>();
    private ArrayList<String> loginID = new ArrayList<>();
    private ArrayList<String> passID = new ArrayList<>();
    private ArrayList<String> btnID = new ArrayList<>();
    private ArrayList<String> accState = new ArrayList<>();

    public static AccountsList getInstance() {
        return ourInstance;
    }

    private AccountsList() {
    }

    /**
     * Stores the given lists themselves, not copies. Later changes made through the caller's
     * references are visible here.
     */
    public void setData(ArrayList<String> siteName, ArrayList<String> loginText, ArrayList<String> passText, ArrayList<String> loginID,
            ArrayList<String> passID, ArrayList<String> btnID, ArrayList<String> accState) {
        this.siteName = siteName;
        this.loginText = loginText;
        this.passText = passText;
        this.loginID = loginID;
        this.passID = passID;
        this.btnID = btnID;
        this.accState = accState;
    }

    /**
     * Removes index id from every list together to keep them aligned. Later entries shift down by
     * one.
     */
    public void removeItem(int id) {
        this.siteName.remove(id);
        this.loginText.remove(id);
        this.passText.remove(id);
        this.loginID.remove(id);
        this.passID.remove(id);
        this.btnID.remove(id);
        this.accState.remove(id);
    }

    public void setLoginText(String loginText, int id) {
        this.loginText.set(id,loginText);
    }

    public void setPassText(String passText, int id) {
        this.passText.set(id,passText);
    }

    public void setAccState(String state, int id) {
        this.accState.set(id,state);
    }

    public List<Integer> getSiteID(String site) {
        List<Integer> siteID = new ArrayList<>();
        for (int i = 0; i < siteName.size(); i++) {
            try {
                URL mySite = new URL(siteName.get(i));
                URL site_url = new URL(site);
                if (mySite.getHost().equals(site_url.getHost())) {
                    siteID.add(i);

                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                continue;
            }
        }
        return siteID;
    }

    /**
     * Same as getSiteID, but site is already a bare host, so only the stored entries are parsed.
     */
    public List<Integer> getSiteIDbyHost(String site) {
        List<Integer> siteID = new ArrayList<>();
        for (int i = 0; i < siteName.size(); i++) {
            try {
                URL mySite = new URL(siteName.get(i));
                    Log.e("HOST", mySite.getHost() + " == " + site);
                if (mySite.getHost().equals(site)) {
                    siteID.add(i);

                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                continue;
            }
        }
        return siteID;
    }

    /**
     * Exact string comparison of the full stored value, with no URL parsing.
     */
    public boolean isSiteChanged(String site) {
        for (int i = 0; i < siteName.size(); i++) {
                if (siteName.get(i).equals(site)) {
                    return true;
                }

        }
        return false;
    }

    /**
     * These return the live lists. Changing them changes the singleton directly.
     */
    public ArrayList<String>getSiteName() { return this.siteName;}
    public ArrayList<String>getLoginText() { return this.loginText;}
    public ArrayList<String>getPassText()  { return this.passText;}
    public ArrayList<String>getLoginID()   { return this.loginID;}
    public ArrayList<String>getPassID()    { return this.passID;}
    public ArrayList<String>getBtnID()     { return this.btnID;}
    public ArrayList<String>getAccState()     { return this.accState;}

    public String getSiteName(int id) { return this.siteName.get(id);}
    public String getLoginText(int id) { return this.loginText.get(id);}
    public String getPassText(int id)  { return this.passText.get(id);}
    public String getLoginID(int id)   { return this.loginID.get(id);}
    public String getPassID(int id)    { return this.passID.get(id);}
    public String getBtnID(int id)     { return this.btnID.get(id);}
    public String getAccState(int id)     { return this.accState.get(id);}

    public int getSize() { return this.siteName.size();}
}
