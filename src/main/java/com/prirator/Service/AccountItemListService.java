/*
 * Keeps saved accounts as seven parallel string lists, where one index across all of them
 * describes one account: site URL, login, password, the view IDs for the login field, password
 * field and button, and a state string. Callers have to append to every list once per account, in
 * step, or the same index stops meaning the same account. getSiteID, checkLogin and getDefaultAcc
 * find accounts by comparing the host part of parsed URLs. Every getter and setter goes straight
 * to ArrayList.get or set, so a position outside the list throws IndexOutOfBoundsException.
 */
package com.prirator.Service;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AccountItemListService {
    private ArrayList<String> siteName;
    private ArrayList<String> loginText;
    private ArrayList<String> passText;
    private ArrayList<String> loginID;
    private ArrayList<String> passID;
    private ArrayList<String> btnID;
    private ArrayList<String> accState;

    public AccountItemListService() {
        this.siteName = new ArrayList<>();
        this.loginText = new ArrayList<>();
        this.passText = new ArrayList<>();
        this.loginID = new ArrayList<>();
        this.passID = new ArrayList<>();
        this.btnID = new ArrayList<>();
        this.accState = new ArrayList<>();
    }

    public void addSiteName(String text) {
        this.siteName.add(text);
    }

    public void addLoginText(String text) {
        this.loginText.add(text);
        Log.e("ACC_NUM", String.valueOf(this.loginText.size()));
    }

    public void addPassText(String text) {
        this.passText.add(text);
    }

    public void addLoginID(String text) {
        this.loginID.add(text);
    }

    public void addPassID(String text) {
        this.passID.add(text);
    }

    public void addBtnID(String text) {
        this.btnID.add(text);
    }

    public void addAccState(String text) {
        this.accState.add(text);
    }


    /**
     * Replaces the state of an existing account and never appends, so position must already exist
     * in accState.
     */
    public void setAccState(String accState, int position) {
        Log.i("SetAccState", accState);
        this.accState.set(position, accState);
    }


    //Возвращает ID сайта по ссылке
    public List<Integer> getSiteID(String url) {
        List<Integer> correctLinks = new ArrayList<>();
        for (int i = 0; i < this.siteName.size(); i++) {
            try {
                URL url1 = new URL(siteName.get(i));
                URL url2 = new URL(url);
                if (url1.getHost().equals(url2.getHost())) {
                    correctLinks.add(i);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                continue;
            }
        }
        return correctLinks;
    }

    public void setPassText(String passText, int position) {
        this.passText.set(position, passText);
    }

    public boolean isSiteChanged(String toCheck) {
        for (int i = 0; i < this.siteName.size(); i++) {
            if (this.siteName.get(i).equals(toCheck))
                return false;
        }
        return true;
    }

    /**
     * Counts accounts by the siteName list alone, which matches the others only while all lists
     * are kept the same length.
     */
    public int getSize() {
        return this.siteName.size();
    }


    /**
     * Returns the first index whose login equals the argument and whose site host equals the url's
     * host, or -1. It walks loginText but reads siteName at the same index, so siteName must be at
     * least as long as loginText. Unparseable URLs are skipped and lead to -1.
     */
    public int checkLogin(String login, String url) {
        for (int i = 0; i < this.loginText.size(); i++) {
            if (this.loginText.get(i).equals(login)) {
                try {
                    URL url1 = new URL(getSiteName(i));
                    URL url2 = new URL(url);
                    if (url1.getHost().equals(url2.getHost())) {
                        return i;
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    continue;
                }
            }
        }
        return -1;
    }

    /**
     * Picks the first account on the url's host whose state string is exactly "true"; any other
     * text, such as "True", does not count. Needs accState to hold an entry for every site index
     * that reaches the check.
     */
    public int getDefaultAcc(String url) {
        for (int i = 0; i < this.siteName.size(); i++) {
            try {
                URL url1 = new URL(getSiteName(i));
                URL url2 = new URL(url);
                if (url1.getHost().equals(url2.getHost()) && this.accState.get(i).equals("true")) {
                    return i;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                continue;
            }
        }
        return -1;
    }

    public String getAccState(int position) {
        return accState.get(position);
    }

    public String getSiteName(int position) {
        return siteName.get(position);
    }

    public String getLoginText(int position) {
        return loginText.get(position);
    }

    public String getPassText(int position) {
        return passText.get(position);
    }

    public String getLoginID(int position) {
        return loginID.get(position);
    }

    public String getPassID(int position) {
        return passID.get(position);
    }

    public String getBtnID(int position) {
        return btnID.get(position);
    }

}
