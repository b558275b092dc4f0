/*
 * Assembles a small JSON identity for the running app: a fixed id, the package name, a channel and
 * the installed version code. If any step throws, such as the package lookup or a null context, it
 * returns null instead of a partial object.
 */
package com.lantevik.plugin.demo;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Builds the client identity sent as "caller" with each request.
 */
public class DeviceInfo {

    private static final Uri GSF_URI = Uri.parse("content://com.google.android.gsf.gservices");

    public static JSONObject buildDeviceInfo(Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", "ggclient");
            json.put("pkgName", context.getPackageName());
            String channel = "";
            json.put("channel", channel);
            // Reads the version code of the app's own package from PackageManager, and a failed
            // lookup lands in the catch below.
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                    .versionCode;
            json.put("verCode", versionCode);
            return json;
        } catch (Exception e) {
            // Callers get null rather than an exception, and HttpClient puts that null under
            // "caller", which org.json treats as removing the key.
            return null;
        }
    }

}
