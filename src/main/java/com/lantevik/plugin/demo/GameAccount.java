/*
 * Holds one account parsed from the game list: its name and its numeric id, which login uses as
 * the sub-user id.
 */
package com.lantevik.plugin.demo;

public class GameAccount {
    private long accountId;
    private String accountName;

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
}
