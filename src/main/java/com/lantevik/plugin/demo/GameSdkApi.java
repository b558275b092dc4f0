/*
 * Client facade for a game SDK. It logs a player in through an account app's content provider,
 * then chains HTTP calls to validate the token, pick the first game account, obtain a game token
 * and log into the game server. Afterwards it serves purchase, profile, forum, feedback and
 * message requests. Every public call returns an ApiResult whose code is 0 on success and
 * otherwise holds a server rc or a local code such as -1, -2, 13, 100 or 102. Login state lives in
 * LoginInfoStore, while the contexts, game id and error texts live here, so init must run before
 * any other call.
 */
package com.lantevik.plugin.demo;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GameSdkApi {
    /**
     * Set from the devices_info object of the provider's login_info whenever that reply holds a
     * token.
     */
    public static JSONObject devicesInfo;
    public static Context certContext;
    private static JSONObject pluginsInfo;
    private static GameSdkApi instance;
    /**
     * Set by init and used for every ContentResolver call, so it is null before init.
     */
    public static Context appContext;
    private String gameId;
    /**
     * Both messages are null until init assigns them, so results built before init carry no
     * message.
     */
    private String systemErrorMsg;
    private String serverErrorMsg;

    /**
     * Posts game_id, token and suid, then reads rc, msg and game_token from the object inside the
     * response's data field rather than from the top level. The result starts as code -1 with the
     * system message. An empty response, or one lacking rc, therefore stays at -1 even if a
     * game_token was found. JSON errors propagate to the caller.
     */
    private ApiResult fetchGameToken(String sdkToken, long subUid, String gameId) throws JSONException {
        ApiResult result;
        LinkedHashMap<String, Object> paramsMap = new LinkedHashMap<String, Object>();
        paramsMap.put("game_id", gameId);
        paramsMap.put("token", sdkToken);
        paramsMap.put("suid", subUid);
        JSONObject jo = new JSONObject(paramsMap);

        String response = HttpClient.getInstance().postJson("/cps/get_game_token", jo.toString());
        result = new ApiResult().setCode(-1).setMessage(systemErrorMsg);

        if (!TextUtils.isEmpty(response)) {
            JSONObject responseJo = new JSONObject(response);
            String data = responseJo.optString("data");
            JSONObject dataJo = new JSONObject(data);

            if (dataJo.has("rc")) {
                int rc = dataJo.optInt("rc");
                result.setCode(rc);
            }

            if (dataJo.has("msg")) {
                String message = dataJo.optString("msg");
                result.setMessage(message);
            }

            if (dataJo.has("game_token")) {
                String gameToken = dataJo.optString("game_token");
                result.setData(gameToken);
            }
        }

        return result;
    }

    /**
     * Fetches the player's games for gameId. The code and message come from the parsed
     * GameAccountResponse, which is attached whole as data. An rc absent from the body leaves the
     * code at its default of 0.
     */
    private ApiResult fetchGameList(String sdkToken, String gameId) {
        ApiResult result;
        try {
            LinkedHashMap<String, Object> paramsMap = new LinkedHashMap<String, Object>();
            paramsMap.put("token", sdkToken);
            paramsMap.put("game_id", gameId);
            JSONObject jo = new JSONObject(paramsMap);

            String response = HttpClient.getInstance().postJson("/game/get_game_list", jo.toString());
            GameAccountResponse gameResponse = new GameAccountResponse().parseResponse(response);
            result = new ApiResult().setCode(gameResponse.getCode()).setMessage(gameResponse.getMessage()).setData(gameResponse);
        } catch (Exception e) {
            result = new ApiResult().setCode(-1).setMessage(systemErrorMsg);
        }

        return result;
    }

    public static JSONObject getPluginsInfo() {
        return pluginsInfo;
    }

    public static void setPluginsInfo(JSONObject json) {
        pluginsInfo = json;
    }

    /**
     * Lazily creates the shared instance and checks again inside the lock, so concurrent first
     * callers still get one object.
     */
    public static GameSdkApi getInstance() {
        if (instance == null) {
            synchronized (GameSdkApi.class) {
                if (instance == null) {
                    instance = new GameSdkApi();
                }
            }
        }
        return instance;
    }

    /**
     * Posts game_token, suid and game_id. Success needs a top-level result field holding JSON text
     * whose code is 0, plus a top-level cp_token, which is saved as the stored game token and
     * returned as data. Success without cp_token gives -1 with the inner msg, or with the whole
     * response text when msg is absent. A parse failure gives -2 with the exception text as data,
     * and anything else gives -1.
     */
    private ApiResult loginAccount(long subUid, String gameId, String gameToken) {
        ApiResult result;
        LinkedHashMap<String, Object> paramsMap = new LinkedHashMap<String, Object>();
        paramsMap.put("game_token", gameToken);
        paramsMap.put("suid", subUid);
        paramsMap.put("game_id", gameId);

        JSONObject jo = new JSONObject(paramsMap);
        String response = HttpClient.getInstance().postJson("/api/v1/account/login", jo.toString());

        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("result")) {
                String loginResultStr = jsonObject.getString("result");
                JSONObject loginResultJson = new JSONObject(loginResultStr);
                if (loginResultJson.has("code") && loginResultJson.getInt("code") == 0) {
                    if (jsonObject.has("cp_token")) {
                        String gameTokenResult = jsonObject.getString("cp_token");
                        LoginInfoStore.getInstance().saveGameToken(gameTokenResult);
                        result = new ApiResult().setCode(0).setData(jsonObject.getString("cp_token"));
                        return result;
                    } else {
                        String message = response;
                        if (loginResultJson.has("msg")) {
                            message = loginResultJson.optString("msg");
                        }
                        result = new ApiResult().setCode(-1).setMessage(message);
                        return result;
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
            result = new ApiResult().setCode(-2).setMessage(ErrorMessages.getErrorMessage(-2)).setData(e.getMessage());
            return result;
        }
        result = new ApiResult().setCode(-1).setMessage(systemErrorMsg);
        return result;
    }

    /**
     * Posts only game_id and passes the response's rc through as the code, always paired with the
     * log-in-again text, so callers must test the code and not the message. An empty body or a
     * missing rc gives -1 with the server message, and malformed JSON gives -2.
     */
    private ApiResult checkTokenValid() {
        ApiResult result;
        LinkedHashMap<String, Object> paramsMap = new LinkedHashMap<String, Object>();
        paramsMap.put("game_id", gameId);
        JSONObject jo = new JSONObject(paramsMap);
        String response = HttpClient.getInstance().postJson("/user/valid_token", jo.toString());

        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject responseJo = new JSONObject(response);
                if (responseJo.has("rc")) {
                    int rc = responseJo.getInt("rc");
                    result = new ApiResult().setCode(rc).setMessage(ErrorMessages.getErrorMessage(13));
                    return result;
                }
            } catch (JSONException e) {
                result = new ApiResult().setCode(-2).setMessage(ErrorMessages.getErrorMessage(-2)).setData(e.getMessage());
                return result;
            }
        }
        result = new ApiResult().setCode(-1).setMessage(serverErrorMsg);
        return result;
    }

    /**
     * Creates an order for a commodity and hands the body to ResponseParser with type 1. Any
     * exception becomes -1.
     */
    private ApiResult applyOrder(String commodityId) {
        ApiResult result;
        try {
            LinkedHashMap<String, Object> paramsMap = new LinkedHashMap<String, Object>();
            paramsMap.put("game_id", gameId);
            paramsMap.put("commodity_id", commodityId);
            JSONObject jo = new JSONObject(paramsMap);

            String response = HttpClient.getInstance().postJson("/api/v1/order/apply", jo.toString());
            result = ResponseParser.getInstance().parseResponse(response, 1);
        } catch (Exception e) {
            result = new ApiResult().setCode(-1).setMessage(systemErrorMsg);
        }

        return result;
    }

    /**
     * Requires both a stored SDK token and a stored game token, and returns 13 otherwise. After
     * applyOrder succeeds, its data must be the order JSON text. A price_type of GGS posts a
     * /cps/buy request with the stored sub-user id, price, notify URL and order id, and returns
     * its raw body. A price_type of CNY pays through payViaGg. Any other price type, an empty
     * /cps/buy body or an exception gives -1. A failed applyOrder result is returned unchanged.
     */
    public ApiResult purchaseCommodity(String commodityId) {
        ApiResult result;

        if (TextUtils.isEmpty(LoginInfoStore.getInstance().getSdkToken())
                || TextUtils.isEmpty(LoginInfoStore.getInstance().getGameToken())) {
            result = new ApiResult().setCode(13).setMessage("请重新登录");
            return result;
        }

        result = applyOrder(commodityId);

        if (result.getCode() == 0) {
            try {
                String applyOrderResult = (String) result.getData();
                JSONObject orderJson = new JSONObject(applyOrderResult);
                if (orderJson.optString("price_type").equals("GGS")) {
                    LinkedHashMap<String, Object> paramsMap = new LinkedHashMap<String, Object>();
                    paramsMap.put("suid", LoginInfoStore.getInstance().getSubUid());
                    paramsMap.put("amount", orderJson.optLong("price"));
                    paramsMap.put("callback_url", orderJson.optString("order_notify_url"));
                    paramsMap.put("price_type", orderJson.optString("price_type"));
                    paramsMap.put("out_order_id", orderJson.optString("order_id"));
                    JSONObject jo = new JSONObject(paramsMap);
                    String response = HttpClient.getInstance().postJson("/cps/buy", jo.toString());
                    if (!TextUtils.isEmpty(response)) {
                        result = new ApiResult().setCode(0).setData(response);
                        return result;
                    }
                } else if (orderJson.optString("price_type").equals("CNY")) {
                    String payResult = payViaGg(orderJson.optLong("price"), "", orderJson.optString("order_id"));
                    // The code is 0 whatever the payment outcome, and the provider's error code
                    // travels in data. For example, a null provider reply makes payViaGg return
                    // "-1", so data becomes {"rc":-1}.
                    result = new ApiResult().setCode(0).setData(new JSONObject().put("rc", Integer.parseInt(payResult)).toString());
                    return result;
                }
            } catch (Exception e) {
                result = new ApiResult().setCode(-1).setMessage(systemErrorMsg);
                return result;
            }
            result = new ApiResult().setCode(-1).setMessage(systemErrorMsg);
            return result;
        }

        return result;
    }

    /**
     * Asks the account app's provider, through LoginInfoStore.loginInfoUri, to run the pay_wechat
     * action with the stored SDK token, amount, description and order id. The reply's error_code
     * is returned as decimal text, or -1 when the key or the whole reply is missing. Exceptions
     * from resolver.call reach the caller, and purchaseCommodity turns them into -1.
     */
    public String payViaGg(long amount, String desc, String out_order_id) {
        ContentResolver resolver = appContext.getContentResolver();
        Bundle params = new Bundle();
        params.putString(ProviderConstants.actionKey, "pay_wechat");
        params.putString("token", LoginInfoStore.getInstance().getSdkToken());
        params.putLong("amount", amount);
        params.putString("desc", desc);
        params.putString("out_order_id", out_order_id);

        Bundle payRet = resolver.call(Uri.parse(LoginInfoStore.loginInfoUri), "jo_get_token_from_gg",
                "jo_get_token_from_gg", params);

        if (payRet != null) {
            return "" + payRet.getInt("error_code", -1);
        } else {
            return "-1";
        }
    }

    /**
     * Stores the contexts, game id and error texts, hands the application context to
     * LoginInfoStore and HttpClient, and loads the CA certificate from certContext's assets.
     */
    public void init(Context context, Context certContext, String gameId) {
        appContext = context;
        GameSdkApi.certContext = certContext;
        this.gameId = gameId;
        systemErrorMsg = "系统异常";
        serverErrorMsg = "服务器系统异常";

        LoginInfoStore.getInstance().setContext(context);
        HttpClient.getInstance().setContext(context);
        CertificateStore.INSTANCE.loadCertificate(certContext);
    }

    /**
     * Any non-empty body counts as success and is returned raw, without checking a server code.
     */
    public ApiResult postForum(String message) {
        ApiResult result;
        LinkedHashMap<String, Object> paramsMap = new LinkedHashMap<String, Object>();
        paramsMap.put("game_id", gameId);
        paramsMap.put("post_id", 0);
        paramsMap.put("message", message);
        JSONObject jo = new JSONObject(paramsMap);
        String response = HttpClient.getInstance().postJson("/forum_app/new_post", jo.toString());
        if (TextUtils.isEmpty(response)) {
            result = new ApiResult().setCode(-1).setMessage(systemErrorMsg);
            return result;
        }
        result = new ApiResult().setCode(0).setData(response);
        return result;
    }

    /**
     * Logs in from scratch. It clears the stored SDK token and asks the provider for login_info
     * with the login_by_gg action. It saves the returned token, then runs checkTokenValid,
     * fetchGameList, fetchGameToken and loginAccount in that order, stopping at the first nonzero
     * code. The first account of the first game becomes the stored sub-user id, which
     * purchaseCommodity later sends. On success the data is the raw login_info text.
     */
    public ApiResult loginByGgAccount() {
        ApiResult result;
        String token = null;
        LoginInfoStore.getInstance().saveSdkToken(null);

        ContentResolver resolver = appContext.getContentResolver();
        Bundle params = new Bundle();
        params.putString(ProviderConstants.actionKey, ProviderConstants.loginByGgAction);
        Bundle ret = null;
        try {
            // ContentResolver.call throws IllegalArgumentException when no provider serves the
            // URI, and that is reported as 102, the download-client code.
            ret = resolver.call(Uri.parse(ProviderConstants.loginInfoUri), "jo_get_token_from_gg",
                    "jo_get_token_from_gg", params);
        } catch (IllegalArgumentException e) {
            result = new ApiResult().setCode(102).setMessage(ErrorMessages.getErrorMessage(102));
            return result;
        }
        if (ret == null) {
            result = new ApiResult().setCode(102).setMessage(ErrorMessages.getErrorMessage(102));
            return result;
        }

        String response = ret.getString("login_info");
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Without a token key the token stays null, and saving null removes the stored SDK
            // token, so getSdkToken returns null for the later fetchGameToken call.
            if (jsonObject.has("token")) {
                token = jsonObject.getString("token");

                devicesInfo = jsonObject.getJSONObject("devices_info");
            }
        } catch (JSONException e) {
            result = new ApiResult().setCode(-2).setMessage(ErrorMessages.getErrorMessage(-2));
            return result;
        }
        // The token must be saved before the steps below, because fetchGameToken reads it back
        // from LoginInfoStore rather than from the local variable.
        LoginInfoStore.getInstance().saveSdkToken(token);
        result = checkTokenValid();

        if (result.getCode() != 0) {
            return result;
        }

        result = fetchGameList(token, gameId);
        if (result.getCode() == 0) {
            GameAccountResponse gameAccountResponse = (GameAccountResponse) result.getData();
            GameEntry gameEntry = (GameEntry) gameAccountResponse.getData().getList().get(0);

            if (gameEntry != null) {
                GameAccount gameAccount = (GameAccount) gameEntry.getAccounts().get(0);

                if (gameAccount != null) {
                    LoginInfoStore.getInstance().setSubUid(gameAccount.getAccountId());
                    ApiResult gameTokenResult;
                    try {
                        gameTokenResult = fetchGameToken(LoginInfoStore.getInstance().getSdkToken(),
                                gameAccount.getAccountId(), gameId);
                        if (gameTokenResult.getCode() != 0) {
                            return gameTokenResult;
                        }
                        result = loginAccount(gameAccount.getAccountId(), gameId, (String) gameTokenResult.getData());

                        if (result.getCode() != 0) {
                            return result;
                        }
                    } catch (Exception e) {
                        result = new ApiResult().setCode(-2).setMessage(ErrorMessages.getErrorMessage(-2));
                        return result;
                    }
                }
            }

            // Also reached when the first game entry or account is null, in which case neither the
            // game token step nor the login step runs.
            result = new ApiResult().setCode(0).setData(response);
        }
        return result;
    }

    /**
     * Looks up one commodity by id and hands a non-empty body to ResponseParser with type 3. An
     * empty body gives -1.
     */
    public ApiResult getCommodityDetail(String commodityId) {
        ApiResult result;
        LinkedHashMap<String, Object> paramsMap = new LinkedHashMap<String, Object>();
        paramsMap.put("commodity_id", commodityId);
        JSONObject jo = new JSONObject(paramsMap);

        String response = HttpClient.getInstance().postJson("/api/v1/commodity/detail", jo.toString());
        if (TextUtils.isEmpty(response)) {
            result = new ApiResult().setCode(-1).setMessage(systemErrorMsg);
            return result;
        }

        result = ResponseParser.getInstance().parseResponse(response, 3);
        return result;
    }

    /**
     * Runs the same chain as loginByGgAccount, but with the getToken action and without first
     * clearing the stored token. A failure reading the first game entry gives 100, and a null
     * entry returns the fetchGameList result itself. Any other exception in the chain gives -1
     * with a GG login failure message.
     */
    public ApiResult loginWithGgToken() {
        ApiResult result;
        ContentResolver resolver = appContext.getContentResolver();
        Bundle params = new Bundle();
        params.putString(ProviderConstants.actionKey, "getToken");
        Bundle ret = null;
        try {
            ret = resolver.call(Uri.parse(ProviderConstants.loginInfoUri), "jo_get_token_from_gg","jo_get_token_from_gg", params);
        } catch (IllegalArgumentException e) {
            result = new ApiResult().setCode(102).setMessage(ErrorMessages.getErrorMessage(102));
            return result;
        }

        if (ret == null) {
            result = new ApiResult().setCode(102).setMessage(ErrorMessages.getErrorMessage(102));
            return result;
        }

        try {
            String response = ret.getString("login_info");
            JSONObject jsonObject = new JSONObject(response);
            String token = null;
            if (jsonObject.has("token")) {
                token = jsonObject.getString("token");

                devicesInfo = jsonObject.getJSONObject("devices_info");
            }

            LoginInfoStore.getInstance().saveSdkToken(token);
            result = checkTokenValid();

            if (result.getCode() != 0) {
                return result;
            }

            result = fetchGameList(token, gameId);
            if (result.getCode() == 0) {
                GameEntry gameEntry;
                try {
                    GameAccountResponse gameAccountResponse = (GameAccountResponse) result.getData();
                    gameEntry = (GameEntry) gameAccountResponse.getData().getList().get(0);

                    if (gameEntry == null) {
                        return result;
                    }
                } catch (Exception e) {
                    result = new ApiResult().setCode(100).setMessage("获取账号异常");
                    return result;
                }

                GameAccount gameAccount = (GameAccount) gameEntry.getAccounts().get(0);

                if (gameAccount != null) {
                    LoginInfoStore.getInstance().setSubUid(gameAccount.getAccountId());
                    ApiResult gameTokenResult = fetchGameToken(LoginInfoStore.getInstance().getSdkToken(),
                            gameAccount.getAccountId(), gameId);
                    if (gameTokenResult.getCode() != 0) {
                        return gameTokenResult;
                    }
                    result = loginAccount(gameAccount.getAccountId(), gameId, (String) gameTokenResult.getData());

                    if (result.getCode() != 0) {
                        return result;
                    }
                }

                result = new ApiResult().setCode(0).setData(response);
                return result;
            }

            return result;
        } catch (Exception e) {
            result = new ApiResult().setCode(-1).setMessage("GG游戏登录失败");
            return result;
        }
    }

    /**
     * Sends the caller's JSON text as the body unchanged. As with the other pass-through calls,
     * any non-empty reply is success, with the raw body as data.
     */
    public ApiResult submitFeedback(String jsonData) {
        ApiResult result;
        String response = HttpClient.getInstance().postJson("/api/v1/feedback", jsonData);
        if (TextUtils.isEmpty(response)) {
            result = new ApiResult().setCode(-1).setMessage(systemErrorMsg);
            return result;
        }

        result = new ApiResult().setCode(0).setData(response);
        return result;
    }

    /**
     * Sends an empty JSON object, so the request carries no parameters of its own. The body goes
     * to ResponseParser with type 2.
     */
    public ApiResult getUserProfile() {
        ApiResult result;
        LinkedHashMap<String, Object> paramsMap = new LinkedHashMap<String, Object>();

        JSONObject jo = new JSONObject(paramsMap);

        String response = HttpClient.getInstance().postJson("/user/get_user_profile", jo.toString());
        if (TextUtils.isEmpty(response)) {
            result = new ApiResult().setCode(-1).setMessage(systemErrorMsg);
            return result;
        }

        result = ResponseParser.getInstance().parseResponse(response, 2);
        return result;
    }

    public ApiResult getMessageList(String jsonData) {
        ApiResult result;

        String response = HttpClient.getInstance().postJson("/api/v1/msg/get_list", jsonData);
        if (TextUtils.isEmpty(response)) {
            result = new ApiResult().setCode(-1).setMessage(systemErrorMsg);
            return result;
        }

        result = new ApiResult().setCode(0).setData(response);
        return result;
    }

    /**
     * Posts only game_id and returns any non-empty body raw with code 0.
     */
    public ApiResult getAccountProfile() {
        ApiResult result;
        LinkedHashMap<String, Object> paramsMap = new LinkedHashMap<String, Object>();
        paramsMap.put("game_id", gameId);
        JSONObject jo = new JSONObject(paramsMap);
        String response = HttpClient.getInstance().postJson("/api/v1/account/profile", jo.toString());
        if (TextUtils.isEmpty(response)) {
            result = new ApiResult().setCode(-1).setMessage(systemErrorMsg);
            return result;
        }

        result = new ApiResult().setCode(0).setData(response);
        return result;
    }

    public ApiResult queryMessage(String jsonData) {
        ApiResult result;
        String response = HttpClient.getInstance().postJson("/api/v1/msg/query", jsonData);
        if (TextUtils.isEmpty(response)) {
            result = new ApiResult().setCode(-1).setMessage(systemErrorMsg);
            return result;
        }

        result = new ApiResult().setCode(0).setData(response);
        return result;
    }
}
