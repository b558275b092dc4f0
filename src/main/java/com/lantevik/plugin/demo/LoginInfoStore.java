/*
 * Keeps login state in the private SharedPreferences file josdk, reached through one lazily
 * created instance, and holds the content provider URI used for payments. setContext must be
 * called first, as GameSdkApi.init does, because every read and write goes through that context.
 */
package com.lantevik.plugin.demo;

import android.content.Context;
import android.content.SharedPreferences;

public class LoginInfoStore {
    public static String authority = "com.ixtatec.assistant.account.provider.LoginInfoProvider";
    public static String loginInfoUri = "content://" + authority + "/LoginInfo";
    private Context context;
    private static volatile LoginInfoStore instance;

    private LoginInfoStore() {}

    public static LoginInfoStore getInstance() {
        if (instance == null) {
            synchronized (LoginInfoStore.class) {
                if (instance == null) {
                    instance = new LoginInfoStore();
                }
            }
        }
        return instance;
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("josdk", Context.MODE_PRIVATE);
    }

    /**
     * commit writes synchronously, and the save methods return its success flag.
     */
    public void setSubUid(long subUid) {
        getPrefs().edit().putLong("subUid", subUid).commit();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean saveGameToken(String gameToken) {
        return getPrefs().edit().putString("jo_game_token", gameToken).commit();
    }

    /**
     * Missing values read back as an empty game token, a null SDK token and a sub-user id of 0.
     */
    public String getGameToken() {
        return getPrefs().getString("jo_game_token", "");
    }

    /**
     * Saving null removes the key, so getSdkToken then returns null.
     */
    public boolean saveSdkToken(String sdkToken) {
        return getPrefs().edit().putString("jo_sdk_token", sdkToken).commit();
    }

    public long getSubUid() {
        return getPrefs().getLong("subUid", 0);
    }

    public String getSdkToken() {
        return getPrefs().getString("jo_sdk_token", null);
    }
}
