/*
 * Pairs a login string with the index of its account, as one row for AccountsAdapterService.
 */
package com.prirator.Service;

public class AccountItemService {
    private String loginText;
    private int accID;


    public AccountItemService(String loginText, int accID) {
        this.loginText = loginText;
        this.accID = accID;
    }

    public String getLoginText() {
        return loginText;
    }

    public int getAccID() {
        return accID;
    }
}
