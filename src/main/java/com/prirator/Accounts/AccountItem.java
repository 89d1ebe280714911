/*
 * A mutable holder for one saved account, made of four strings. The constructor sets all four and
 * the getters read them back. Login, password and state can be replaced through setters, but the
 * site name stays as constructed. State is text rather than a boolean, so it is compared as a
 * string.
 */
package com.prirator.Accounts;

/**
 * One saved account: its site, login, password and state ("true" for the site's active account).
 */
public class AccountItem {
    private String siteName;
    private String login;
    private String password;
    private String state;

    public AccountItem(String siteName, String login, String password, String state) {
        this.siteName = siteName;
        this.login = login;
        this.password = password;
        this.state = state;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getState() {
        return state;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setState(String state) {
        this.state = state;
    }
}
