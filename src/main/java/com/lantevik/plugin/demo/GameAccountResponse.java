/*
 * Parses the server's game list JSON into a tree of GameAccountList, GameEntry, GameInfo and
 * GameAccount objects, filled in on the instance it is called on. The top-level rc and msg become
 * the code and message. The data field holds a game_account array whose entries carry game_id, an
 * optional game_info object and an accounts array. The same instance is returned whether or not
 * parsing succeeds, so callers read the outcome from getCode and getData.
 */
package com.lantevik.plugin.demo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameAccountResponse implements Serializable {
    private int code;
    private String message;
    private GameAccountList data;

    public GameAccountList getData() {
        return data;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(GameAccountList data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    /**
     * Any exception stops parsing and is swallowed: fields set before it keep their values and
     * data stays null. For example, a body without data makes optString return an empty string,
     * which the JSONObject constructor rejects after rc and msg were already stored.
     */
    public GameAccountResponse parseResponse(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            if (jo.has("rc")) {
                int rc = jo.optInt("rc");
                setCode(rc);
            }

            if (jo.has("msg")) {
                String message = jo.optString("msg");
                setMessage(message);
            }

            // Nested values are read as strings and parsed again, which accepts both embedded
            // objects and JSON text held in a string.
            JSONObject data = new JSONObject(jo.optString("data"));
            GameAccountList list = new GameAccountList();

            // Without game_account, the list wrapper is still stored but its inner list stays
            // null.
            if (data.has("game_account")) {
                JSONArray gameAccounts = new JSONArray(data.optString("game_account"));
                List<GameEntry> gameEntries = new ArrayList<GameEntry>();
                // Example:
                // {"rc":0,"data":{"game_account":[{"game_id":7,"accounts":[{"account_id":42}]}]}}
                // yields code 0 and one GameEntry with id 7, no GameInfo, and one GameAccount with
                // id 42.
                for (int i = 0; i < gameAccounts.length(); i ++) {
                    GameEntry gameEntry = new GameEntry();
                    // getJSONObject throws if an element isn't an object, and that ends the whole
                    // parse.
                    JSONObject gameAccountJo = gameAccounts.getJSONObject(i);
                    if (gameAccountJo.has("game_id")) {
                        gameEntry.setGameId(gameAccountJo.optInt("game_id"));
                    }

                    if (gameAccountJo.has("game_info")) {
                        GameInfo gameInfo = new GameInfo();
                        JSONObject gameInfoJo = new JSONObject(gameAccountJo.optString("game_info"));
                        if (gameInfoJo.has("game_name")) {
                            gameInfo.setGameName(gameInfoJo.optString("game_name"));
                        }

                        if (gameInfoJo.has("pkg_name")) {
                            gameInfo.setPkgName(gameInfoJo.optString("pkg_name"));
                        }

                        if (gameInfoJo.has("desc")) {
                            gameInfo.setDesc(gameInfoJo.optString("desc"));
                        }

                        if (gameInfoJo.has("icon_url")) {
                            gameInfo.setIconUrl(gameInfoJo.optString("icon_url"));
                        }

                        gameEntry.setGameInfo(gameInfo);
                    }

                    if (gameAccountJo.has("accounts")) {
                        JSONArray accounts = new JSONArray(gameAccountJo.optString("accounts"));
                        List<GameAccount> accountList = new ArrayList<GameAccount>();
                        for (int j = 0; j < accounts.length(); j ++) {
                            GameAccount gameAccount = new GameAccount();
                            JSONObject accountJo = accounts.getJSONObject(j);
                            if (accountJo.has("account_id")) {
                                gameAccount.setAccountId(accountJo.optLong("account_id"));
                            }

                            if (accountJo.has("account_name")) {
                                gameAccount.setAccountName(accountJo.optString("account_name"));
                            }

                            accountList.add(gameAccount);
                        }

                        gameEntry.setAccounts(accountList);
                    }

                    gameEntries.add(gameEntry);
                }

                list.setList(gameEntries);
            }

            setData(list);
            return this;
        } catch (Exception e) {

        }

        return this;
    }

    public String getMessage() {
        return message;
    }
}
