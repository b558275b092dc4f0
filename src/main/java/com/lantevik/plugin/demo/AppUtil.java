/*
 * Small static helpers for the plug-in: the app's own version code, whether a network is
 * connected, the standard output of a command, and the current time as text. getVersionCode and
 * runCommand catch every exception and answer a fallback value instead.
 */
package com.lantevik.plugin.demo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtil {

    /**
     * Looks up this app's own package; any failure, such as the package not being found, gives 0.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, which gives false here, as does
        // a network that exists but is not yet connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Runtime.exec(String) splits the command on whitespace and runs no shell, so pipes and quotes
     * are not interpreted; only standard output is collected.
     */
    public static String runCommand(String command) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Process process = Runtime.getRuntime().exec(command);
            InputStream is = process.getInputStream();
            byte[] buffer = new byte[1024];
            int len;
            // Reads until the process closes its output, then waits for it to exit; on any
            // exception the text read so far is still returned, or an empty string if nothing was
            // read.
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out.toString();
    }

    public static String getCurrentTime() {
        // Formats in the device's default time zone; Locale.US keeps the digits ASCII whatever the
        // device language.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
