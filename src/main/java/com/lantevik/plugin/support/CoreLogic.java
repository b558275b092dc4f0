/*
 * Bridges a host plugin framework to a game SDK backend. PluginEntry creates it and calls init,
 * after which callFunction parses JSON commands, dispatches them to per-feature methods that wrap
 * GameSdkApi calls, and returns their results as strings. Most wrappers turn an ApiResult into
 * JSON with an "rc" code and either "data" or "msg", and fall back to rc -2 when a call throws or
 * has no message. Login, Buy and commodity-detail results are also pushed to the plugin manager
 * with codes 5, 6 and 7. Init starts a thread that reports game time through putGameTime, sharing
 * the gameTimeActive and canStartGameTime flags.
 */
package com.lantevik.plugin.support;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.lantevik.plugin.Plugin;
import com.lantevik.plugin.demo.ApiConfig;
import com.lantevik.plugin.demo.ApiResult;
import com.lantevik.plugin.demo.AppUtil;
import com.lantevik.plugin.demo.DesCipher;
import com.lantevik.plugin.demo.ErrorMessages;
import com.lantevik.plugin.demo.GameSdkApi;
import com.lantevik.plugin.demo.HttpClient;
import com.lantevik.plugin.demo.LoginInfoStore;
import com.lantevik.plugin.demo.PrefsHelper;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoreLogic {

	/**
	 * Shared singleton that init, the polling thread and callFunction all reach other methods
	 * through.
	 */
	static CoreLogic instance;
	/**
	 * Only the polling thread flips these two, and always together, so each transition is reported
	 * once: with canStartGameTime true, the next oom_adj of 1 or more sends a gametime_end record;
	 * with gameTimeActive true, the next oom_adj of 0 or less sends gametime_start.
	 */
	boolean gameTimeActive = false;
	boolean canStartGameTime = true;
	private String gameId;
	private Context appContext;
	private Context pluginContext;
	private PluginEntry pluginEntry;
	/**
	 * Keyed with the host package name in init and used to encrypt the token and profile before
	 * they are stored. It is null until init runs, so the login and profile methods rely on init
	 * having run first.
	 */
	private static DesCipher encryptor;
	/**
	 * Last oom_adj read by the polling thread; once it is non-empty, later Init commands do not
	 * start another polling thread.
	 */
	String oomAdj = null;
	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static CoreLogic getInstance() {
		if (instance == null) {
			synchronized (CoreLogic.class) {
				instance = new CoreLogic();
			}
		}
		return instance;
	}

	/**
	 * targetContext is the host app's context, used for the package name, preferences and version
	 * code; pluginContext goes to HttpClient and, on Init, to GameSdkApi. The cipher and
	 * preferences are set up here, before any method that saves a token can use them.
	 */
	public void init(Context targetContext, Context pluginContext) {
		pluginEntry = PluginEntry.getInstance();
		appContext = targetContext;
		this.pluginContext = pluginContext;
		initUrl();
		encryptor = new DesCipher(targetContext.getPackageName());
		PrefsHelper.init(targetContext, "security");
		// Receives the singleton, which is already assigned when init is reached through
		// getInstance().init.
		new SupportServerSocket(instance).start();
		HttpClient.getInstance().setContext(this.pluginContext);

		GameSdkApi.getInstance();
		// The plugin list built at this point carries no gameid, because gameId is set only by the
		// Init command.
		GameSdkApi.setPluginsInfo(getPluginsInfo(pluginEntry));
	}

	public void initUrl() {
		// A "sdktest" marker in DCIM switches to the test servers
		boolean test = new File(Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				"sdktest").exists();
		if (test) {
			ApiConfig.defaultHost = "https://bbs.sdk-server.example:444";
			ApiConfig.listHost = "https://cp40.sdk-server.example:444";
		} else {
			ApiConfig.defaultHost = "https://bbs.sdk-server.example";
			ApiConfig.listHost = "https://cp40.sdk-server.example";
		}
	}

	public Context getContext() {
		return appContext;
	}

	/**
	 * Builds {"gameid", "plugins": [{plugin_pkgname, plugin_vc, plugin_label}, ...], "ggvercode"}
	 * from the plugins that p has loaded. If the host reports version code 0 and ggvercode is 57,
	 * the object carries 57. An exception inside the loop returns an empty object, since gameid is
	 * added only after the loop.
	 */
	public JSONObject getPluginsInfo(Plugin p) {
		int vc = AppUtil.getVersionCode(appContext);
		if (vc == 0) {
			vc = PluginEntry.ggvercode;
		}
		JSONObject obj = new JSONObject();
		JSONArray plugins = new JSONArray();
		try {
			List<Plugin> ps = p.getLoadedPlugins();
			for (int i = 0; i < ps.size(); i++) {
				Plugin pp = ps.get(i);
				JSONObject po = new JSONObject();
				po.put("plugin_pkgname", pp.getPluginInfo().packageName)
						.put("plugin_vc", pp.getPluginInfo().versionCode)
						.put("plugin_label", pp.getPluginLabel());
				plugins.put(po);
			}
			obj.put("gameid", gameId).put("plugins", plugins).put("ggvercode", vc);
		} catch (Exception e) {

		}
		return obj;
	}


	/**
	 * Tries a token login first and an account login only when that fails. A success on either
	 * stores the encrypted data under "token" and returns {"rc":0,"data":...}; otherwise it
	 * returns the second call's rc and msg. Returns "" when appContext is null, and {"rc":-2,...}
	 * on any exception.
	 */
	public String Login() {
		String result = "";
		JSONObject json = new JSONObject();
		try {
			if (appContext != null) {
				ApiResult api = GameSdkApi.getInstance().loginWithGgToken();
				if (api.getCode() == 0) {
					// The data is cast to String, so a payload of another type throws and ends in
					// the rc -2 reply.
					PrefsHelper.saveValue("token", encryptor.encrypt((String) api.getData()));
					json.put("rc", api.getCode());
					json.put("data", api.getData());
					result = json.toString();
				} else {
					api = GameSdkApi.getInstance().loginByGgAccount();
					if (api.getCode() == 0) {
						PrefsHelper.saveValue("token", encryptor.encrypt((String) api.getData()));
						json.put("rc", api.getCode());
						json.put("data", api.getData());
						result = json.toString();
					} else {
						json.put("rc", api.getCode());
						json.put("msg", api.getMessage());
						result = json.toString();
					}
				}
			}
		} catch (Exception e) {
			try {
				json = new JSONObject();
				json.put("rc", -2).put("msg", ErrorMessages.getErrorMessage(-2));
				result = json.toString();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * On success it returns the server data string unchanged, with no rc wrapper. With no network
	 * it returns rc -1, and a failure without a message gives rc -2.
	 */
	public String buyGoods(String commodityId) {
		String result = "";
		try {
			if (AppUtil.isNetworkAvailable(appContext)) {
				ApiResult api = GameSdkApi.getInstance().purchaseCommodity(commodityId);
				if (0 == api.getCode()) {
					result = (String) api.getData();
				} else {
					JSONObject json = new JSONObject();
					if (!TextUtils.isEmpty(api.getMessage())) {
						json.put("msg", api.getMessage()).put("rc", api.getCode());
						result = json.toString();
					} else {
						json.put("rc", -2).put("msg", ErrorMessages.getErrorMessage(-2));
						result = json.toString();
					}
				}

			} else {
				result = new JSONObject().put("rc", -1).put("msg", ErrorMessages.getErrorMessage(-1)).toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			JSONObject json = new JSONObject();
			try {
				json.put("rc", -2).put("msg", ErrorMessages.getErrorMessage(-2));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			result = json.toString();
		}
		return result;
	}

	/**
	 * Works like Login but uses only the token, with no account fallback. The data is parsed into
	 * a nested JSON object, so a payload that is not JSON ends in rc -2.
	 */
	public String isLogin() {
		String result = "";
		try {
			if (appContext != null) {
				ApiResult api = GameSdkApi.getInstance().loginWithGgToken();
				JSONObject json = new JSONObject();
				if (api.getCode() == 0) {
					PrefsHelper.saveValue("token", encryptor.encrypt((String) api.getData()));
					json.put("rc", api.getCode());
					json.put("data", new JSONObject((String) api.getData()));
				} else {
					json.put("rc", api.getCode());
					json.put("msg", api.getMessage());
				}
				result = json.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				JSONObject json = new JSONObject();
				json.put("rc", -2).put("msg", ErrorMessages.getErrorMessage(-2));
				result = json.toString();
			} catch (JSONException e1) {
				e1.printStackTrace();
				return result;
			}
		}
		return result;
	}

	/**
	 * method is a JSON command whose "Function" selects the action. For example,
	 * {"Function":"Buy","Commodityid":"42"} runs buyGoods("42"), adds Commodityid to its reply and
	 * sends that reply to the plugin manager with code 6. An unknown function returns "", and so
	 * does any exception, including a missing key, because getString throws.
	 */
	public String callFunction(String method) {
		String result = "";
		try {
			JSONObject arg = new JSONObject(method);
			String func = arg.getString("Function");
			Bundle data = null;
			switch (func) {
				case "Init":
					// Kept for later requests: getPluginsInfo, pushMessage and pushAll all send
					// it.
					gameId = arg.getString("Gameid");
					GameSdkApi.getInstance().init(appContext, pluginContext, gameId);
					if(TextUtils.isEmpty(oomAdj)) {
						// Polls the process oom_adj every minute and reports game time
						// start/end when the game moves between foreground and background
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Sends a gametime_start record as soon as polling begins.
								instance.putGameTime(false);
								while (true) {
									try {
										AppUtil.runCommand(String.format("cat /proc/%1$s/cmdline", android.os.Process.myPid()));
										oomAdj = AppUtil.runCommand("cat /proc/self/oom_adj").trim();
										if (!TextUtils.isEmpty(oomAdj)) {
											if (gameTimeActive && Integer.parseInt(oomAdj) <= 0) {
												instance.putGameTime(false);
												canStartGameTime = true;
												gameTimeActive = false;
											}
											if (canStartGameTime && Integer.parseInt(oomAdj) >= 1) {
												instance.putGameTime(true);
												gameTimeActive = true;
												canStartGameTime = false;
											}
										}

										// Because it samples once a minute, a switch that lasts
										// less than a minute can go unreported.
										Thread.sleep(1000 * 60);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}).start();
					}
					result = "Success";
					break;
				case "Login":
					// The reply is also forwarded to the plugin manager under code 5, in the
					// Bundle key "data".
					result = instance.Login();
					data = new Bundle();
					data.putString("data", result);
					pluginEntry.getPluginManager().call(pluginEntry, pluginEntry.getPluginName(), 5,
							data);
					break;
				case "Buy":
					String commodityId = arg.getString("Commodityid");
					String buyResult = instance.buyGoods(commodityId);
					// buyGoods can return raw server data, and that data must be a JSON object
					// here or the whole command returns "".
					JSONObject buyReply = new JSONObject(buyResult);
					buyReply.put("Commodityid", commodityId);
					result = buyReply.toString();
					data = new Bundle();
					data.putString("data", result);
					pluginEntry.getPluginManager().call(pluginEntry, pluginEntry.getPluginName(), 6,
							data);
					break;
				case "Comment":
					String commentValue = arg.getString("commentValue");
					result = instance.putComment(commentValue);
					break;
				case "PushNew":
					result = instance.pushMessage();
					break;
				case "PushAll":
					result = instance.pushAll();
					break;
				case "getProfile":
					result = instance.getProfile();
					break;
				case "getBought":
					result = instance.getBought();
					break;
				case "isLogin":
					result = instance.isLogin();
					break;
				// Both command names fetch the same detail and report it with code 7.
				case "getCommodityDetail":
				case "getGuide":
					String commodityId2 = arg.getString("Commodityid");
					result = instance.getCommodityDetail(commodityId2);
					data = new Bundle();
					data.putString("data", result);
					pluginEntry.getPluginManager().call(pluginEntry, pluginEntry.getPluginName(), 7,
							data);
					break;
				case "getAvatar":
					String url = arg.getString("avatarUrl");
					result = instance.getAvatar(url);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		}
		return result;
	}


	/**
	 * Returns the raw data on success, otherwise the server message, or "" when there is none;
	 * unlike getProfile it adds no rc wrapper. getCommodityDetail, putComment, pushMessage and
	 * pushAll follow the same pattern.
	 */
	public String getBought() {
		String result = "";
		ApiResult api = GameSdkApi.getInstance().getAccountProfile();
		if (0 == api.getCode()) {
			result = (String) api.getData();
		} else {
			if (!TextUtils.isEmpty(api.getMessage())) {
				result = api.getMessage();
			}
		}
		return result;
	}

	public String getCommodityDetail(String commodityId) {
		String result = "";
		ApiResult api = GameSdkApi.getInstance().getCommodityDetail(commodityId);
		if (0 == api.getCode()) {
			result = (String) api.getData();
		} else {
			if (!TextUtils.isEmpty(api.getMessage())) {
				result = api.getMessage();
			}
		}
		return result;
	}

	/**
	 * Uses downloadAvatar for URLs that begin with "https" and downloadAvatarWithInput for all
	 * others. An empty url or any exception gives "".
	 */
	public String getAvatar(String url) {
		String result = "";
		try {
			if (!TextUtils.isEmpty(url)) {
				if (url.startsWith("https")) {
					result = HttpClient.getInstance().downloadAvatar(url, "", appContext);
				} else {
					result = HttpClient.getInstance().downloadAvatarWithInput(url, "", appContext);
				}
			}
		} catch (Exception e) {
		}

		return result;
	}

	public String putComment(String commentValue) {
		String result = "";
		ApiResult api = GameSdkApi.getInstance().postForum(commentValue);
		if (0 == api.getCode()) {
			result = (String) api.getData();
		} else {
			if (!TextUtils.isEmpty(api.getMessage())) {
				result = api.getMessage();
			}
		}
		return result;
	}

	/**
	 * LinkedHashMap keeps insertion order, so the request body is {"game_id":...,"cp_token":...},
	 * with cp_token taken from LoginInfoStore. pushAll sends the same body to getMessageList.
	 */
	public String pushMessage() {
		String result = "";
		LinkedHashMap<String, Object> hashMap = new LinkedHashMap<String, Object>();
		hashMap.put("game_id", gameId);
		hashMap.put("cp_token", LoginInfoStore.getInstance().getGameToken());
		String args = new JSONObject(hashMap).toString();
		ApiResult api = GameSdkApi.getInstance().queryMessage(args);
		if (0 == api.getCode()) {
			result = (String) api.getData();
		} else {
			if (!TextUtils.isEmpty(api.getMessage())) {
				result = api.getMessage();
			}
		}
		return result;
	}

	public String pushAll() {
		String result = "";
		LinkedHashMap<String, Object> hashMap = new LinkedHashMap<String, Object>();
		hashMap.put("game_id", gameId);
		hashMap.put("cp_token", LoginInfoStore.getInstance().getGameToken());
		String args = new JSONObject(hashMap).toString();
		ApiResult api = GameSdkApi.getInstance().getMessageList(args);
		if (0 == api.getCode()) {
			result = (String) api.getData();
		} else {
			if (!TextUtils.isEmpty(api.getMessage())) {
				result = api.getMessage();
			}
		}
		return result;
	}

	/**
	 * On success the profile is returned as a nested object and also saved, encrypted, under
	 * "profile".
	 */
	public String getProfile() {
		String result = "";
		try {
			ApiResult api = GameSdkApi.getInstance().getUserProfile();
			JSONObject json = new JSONObject();
			if (0 == api.getCode()) {
				json.put("data", new JSONObject((String) api.getData()));
				json.put("rc", api.getCode());
				result = json.toString();
				PrefsHelper.saveValue("profile", encryptor.encrypt((String) api.getData()));
			} else {
				if (!TextUtils.isEmpty(api.getMessage())) {
					json.put("msg", api.getMessage()).put("rc", api.getCode());
					result = json.toString();
				} else {
					json.put("rc", -2).put("msg", ErrorMessages.getErrorMessage(-2));
					result = json.toString();
				}
			}

		} catch (Exception e) {
			try {
				JSONObject json = new JSONObject();
				json.put("rc", -2).put("msg", ErrorMessages.getErrorMessage(-2));
				result = json.toString();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * put_end true adds gametime_end and false adds gametime_start, each set to
	 * AppUtil.getCurrentTime(), and the record is submitted as {"gametime": {...}}. Exceptions are
	 * printed and the method returns "".
	 */
	public String putGameTime(boolean put_end) {
		String result = "";
		JSONObject cLogMessage = new JSONObject();
		try {
			// Going through toString makes a separate copy, so the time key is added only to this
			// record.
			JSONObject time = new JSONObject(getPluginsInfo(pluginEntry).toString());

			if (put_end) {
				time.put("gametime_end", AppUtil.getCurrentTime());
			} else {
				time.put("gametime_start", AppUtil.getCurrentTime());
			}
			cLogMessage.put("gametime", time);
			ApiResult api = GameSdkApi.getInstance().submitFeedback(cLogMessage.toString());
			if (0 == api.getCode()) {
				result = (String) api.getData();
			} else {
				JSONObject json = new JSONObject();
				if (!TextUtils.isEmpty(api.getMessage())) {
					json.put("msg", api.getMessage()).put("rc", api.getCode());
					result = json.toString();
				} else {
					json.put("rc", -2).put("msg", ErrorMessages.getErrorMessage(-2));
					result = json.toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}


}
