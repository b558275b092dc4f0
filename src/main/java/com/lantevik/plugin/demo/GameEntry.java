/*
 * Describes one game from the game list response: its id, an optional GameInfo, and a raw List of
 * GameAccount objects, of which login reads the first.
 */
package com.lantevik.plugin.demo;

import java.util.List;

public class GameEntry {
    private int gameId;
    private GameInfo gameInfo;
    private List accounts;

    public List getAccounts() {
        return accounts;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public void setGameInfo(GameInfo gameInfo) {
        this.gameInfo = gameInfo;
    }

    public void setAccounts(List accounts) {
        this.accounts = accounts;
    }
}
