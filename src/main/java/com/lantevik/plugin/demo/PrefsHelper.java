/*
 * Shares one SharedPreferences file for string saves. Only the first init call chooses the file
 * name, and later calls are ignored.
 */
package com.lantevik.plugin.demo;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    private static SharedPreferences prefs;

    public static void init(Context context, String spName) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(spName,
                    Context.MODE_PRIVATE);
        }
    }

    /**
     * apply writes in the background, and init must have run first.
     */
    public static void saveValue(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
