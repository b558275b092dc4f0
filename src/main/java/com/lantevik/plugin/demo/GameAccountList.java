/*
 * Wraps the raw list of GameEntry objects that GameAccountResponse builds from the game_account
 * array.
 */
package com.lantevik.plugin.demo;

import java.util.List;

public class GameAccountList {
    private List list;

    public List getList() {
        return list;
    }

    public void setList(List list) {
        this.list = list;
    }
}
