/*
 * Wraps outgoing HTTP work in a single shared client. postJson merges the caller's JSON with
 * device, identity, token and plugin data, picks one of two hosts from the path, POSTs over HTTPS
 * and returns the body, or null on any failure. The avatar methods GET a URL into a fixed file in
 * the app's files directory and return its path, or an empty string on failure. setContext must
 * run before postJson, because the request body is built from the stored context.
 */
package com.lantevik.plugin.demo;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

public class HttpClient {
    private static final String TAG = HttpClient.class.getSimpleName();
    private static volatile HttpClient instance = null;

    private final String LINE_END = "\r\n";
    private final String BOUNDARY_PREFIX = "--";
    private final String MASK = "******";
    private final String METHOD_GET = "GET";

    private HttpClient() {
    }

    /**
     * Double-checked locking on the volatile field means at most one instance is created, even
     * when threads race on the first call.
     */
    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * Starts from the caller's JSON, so "{\"a\":1}" becomes {"a":1,"device":…,"caller":…,…}, and
     * the keys added below overwrite any of the same name. Invalid caller JSON throws before any
     * put and returns "{}", while a later failure keeps only the keys already added.
     */
    private static String buildRequestJson(Context context, String caller) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (!TextUtils.isEmpty(caller)) {
                jsonObject = new JSONObject(caller);
            }
            jsonObject.put("device", GameSdkApi.devicesInfo);
            jsonObject.put("caller", DeviceInfo.buildDeviceInfo(context));
            // org.json drops a key whose value is null, so a missing token leaves "token" or
            // "cp_token" out of the body entirely.
            jsonObject.put("token", LoginInfoStore.getInstance().getSdkToken());
            jsonObject.put("cp_token", LoginInfoStore.getInstance().getGameToken());
            jsonObject.put("plugininfo", GameSdkApi.getPluginsInfo());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public String postJson(String url, String data) {
        String result = null;
        String urlPath = null;
        // Uses the stored context field, so without setContext the context is null and the caller
        // identity is omitted from the body.
        String json = buildRequestJson(context, data);
        try {
            // These endpoints are served by a separate host
            if (url.equals("/api/v1/commodity/query")
                    || url.equals("/api/v1/order/apply")
                    || url.equals("/api/v1/account/login")
                    || url.equals("/api/v1/commodity/detail")
                    || url.equals("/api/v1/account/profile")
                    || url.equals("/api/v1/feedback")
                    || url.equals("/api/v1/msg/get_list")
                    || url.equals("/api/v1/msg/query")) {
                // Only exact string matches go to listHost, so "/api/v1/feedback" uses listHost
                // while "/api/v1/feedback?x=1" or any other path uses defaultHost. An unset host
                // turns the URL into "null/…", which fails to parse and yields null.
                urlPath = ApiConfig.listHost + url;
            } else {
                urlPath = ApiConfig.defaultHost + url;
            }
            // The cast requires an https URL, and an http host throws ClassCastException, which
            // ends in a null result.
            HttpsURLConnection conn = (HttpsURLConnection) new URL(urlPath).openConnection();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Builds a new TLS context on every call and hands certificate checks to
            // PlatformTrustManager and host checks to PlatformHostnameVerifier, both given this
            // client.
            sslContext.init(null, new TrustManager[]{new PlatformTrustManager(this)}, null);
            conn.setSSLSocketFactory(sslContext.getSocketFactory());
            conn.setHostnameVerifier(new PlatformHostnameVerifier(this));
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.addRequestProperty("Content-Type", "application/json; charset=utf-8");
            // getBytes and the OutputStreamWriter below both use the platform default charset, so
            // the declared length matches the bytes written.
            conn.addRequestProperty("Content-Length", String.valueOf(json.getBytes().length));
            // A connect or read taking longer than 5000 ms throws, and the method returns null.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.connect();
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
            out.write(json);
            out.flush();
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            // HttpURLConnection throws here for status codes of 400 and above, so error responses
            // also come back as null rather than as a body.
            InputStream is = conn.getInputStream();
            while ((len = is.read(buffer)) != -1) {
                byteOut.write(buffer, 0, len);
            }
            byteOut.flush();
            result = byteOut.toString();
        } catch (Exception e) {
        }
        // Callers must treat null as failure, because no exception or status code reaches them.
        return result;
    }

    /**
     * Fetches the URL with 5-second timeouts and streams the body to disk in 1024-byte chunks, and
     * the returned path is only meaningful when it is not empty.
     */
    public String downloadAvatar(String url, String data, Context context) {
        String result = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(METHOD_GET);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.connect();
            // The fixed name means each download replaces the previous avatar, and concurrent
            // calls write to the same file.
            File file = new File(context.getFilesDir().getAbsolutePath() + "/" + "avatar" + ".jpg");
            FileOutputStream fos = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len = 0;
            InputStream is = conn.getInputStream();
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();
            result = file.getAbsolutePath();
            // 0755 is an octal literal; the path is already recorded, so it is returned even
            // though a later step could still fail.
            FilePermissions.setFilePermissions(file, 0755);
            if (fos != null)
                fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Failure returns an empty string here, unlike postJson, which returns null.
            return "";
        }
        return result;
    }

    /**
     * Must be called before postJson, and because the client is a singleton, the stored context is
     * shared by every later request.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Matches downloadAvatar except that no timeouts are set, so HttpURLConnection's default of
     * zero lets a stalled server block the call indefinitely.
     */
    public String downloadAvatarWithInput(String url, String data, Context context) {
        String result = null;
        try {

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.setRequestMethod(METHOD_GET);
            connection.connect();

            File file = new File(context.getFilesDir().getAbsolutePath() + "/" + "avatar" + ".jpg");
            FileOutputStream fos = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len = 0;
            InputStream is = connection.getInputStream();
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();
            result = file.getAbsolutePath();
            FilePermissions.setFilePermissions(file, 0755);
            if (fos != null)
                fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return result;
    }

    private Context context;
}
