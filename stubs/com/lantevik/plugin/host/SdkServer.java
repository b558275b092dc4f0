// Stand-in for the SDK's HTTPS servers behind ApiConfig.defaultHost and ApiConfig.listHost
// (sign-in, game, shop, billing, forum, messages): one loopback server answering from small
// in-memory state, with a keystore for localhost (stubs/localhost.p12) and the avatar
// placeholder (stubs/avatar.png), which it also serves over plain http.
package com.lantevik.plugin.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the sign-in, game, shop, forum and message calls from in-memory maps, all held under the
 * answer lock, and each step needs the token from the step before it. signIn hands out an sdk
 * token. get_game_list gives each account and game pair a suid, starting at 10000. get_game_token
 * issues a game token, which account/login removes on its first use, whether or not the suid
 * matches, and swaps for a cp token. Orders and profiles take the cp token. cps/buy marks an order
 * paid only after setPay(true). A request body that is not JSON gets an empty 404 answer.
 */
public class SdkServer {
	private static final String KEYSTORE = "stubs/localhost.p12";
	private static final char[] PASSWORD = "changeit".toCharArray();

	private final HttpsServer https;
	private final HttpServer http;
	private final byte[] avatar;
	private final Map<String, String> tokens = new HashMap<String, String>(); // sdk token -> account
	private final Map<String, Long> gameAccounts = new HashMap<String, Long>(); // account/game -> suid
	private final Map<Long, String> suidAccounts = new HashMap<Long, String>();
	private final Map<String, Long> gameTokens = new HashMap<String, Long>(); // game token -> suid
	private final Map<String, Long> cpTokens = new HashMap<String, Long>(); // cp token -> suid
	private final Map<String, JSONObject> catalogue = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> orders = new HashMap<String, JSONObject>();
	private final List<JSONObject> posts = new ArrayList<JSONObject>();
	private final List<JSONObject> messages = new ArrayList<JSONObject>();
	/** The gametime reports received, in order. */
	public final List<JSONObject> feedback = new CopyOnWriteArrayList<JSONObject>();
	private boolean pay;

	/** Starts the server on loopback ports of the system's choosing; runs trust its keystore. */
	public SdkServer() throws Exception {
		System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
		System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		avatar = Files.readAllBytes(Paths.get("stubs/avatar.png"));
		addCommodity("gem_pack", "Gem pack", 100, "GGS");
		addCommodity("vip_month", "VIP month", 600, "CNY");

		InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
		https = HttpsServer.create(loopback, 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::handle);
		https.start();
		http = HttpServer.create(loopback, 0);
		http.createContext("/avatar/", this::handle);
		http.start();
	}

	public String getHost() {
		return "https://localhost:" + https.getAddress().getPort();
	}

	public String getPlainHost() {
		return "http://localhost:" + http.getAddress().getPort();
	}

	/** Billing: whether /cps/buy pays; unpaid unless a runner's own call sets it. */
	public synchronized void setPay(boolean pay) {
		this.pay = pay;
	}

	/** A message for the players of a game. */
	public synchronized void addMessage(String gameId, String text) throws JSONException {
		messages.add(new JSONObject().put("msg_id", messages.size() + 1).put("game_id", gameId)
				.put("content", text).put("delivered", false));
	}

	/** Signs an account in, as the host client does for its user; answers the sdk token. */
	public synchronized String signIn(String account) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, account);
		return token;
	}

	private void addCommodity(String id, String name, long price, String priceType) {
		try {
			catalogue.put(id, new JSONObject().put("commodity_id", id).put("name", name)
					.put("price", price).put("price_type", priceType));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		String type = "application/json; charset=utf-8";
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/avatar/")) {
			body = avatar;
			type = "image/png";
		} else {
			try {
				String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				body = answer(path, new JSONObject(request)).toString().getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				body = new byte[0];
			}
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static JSONObject result(int code, String msg) throws JSONException {
		return new JSONObject().put("result", new JSONObject().put("code", code).put("msg", msg));
	}

	private static JSONObject rc(int rc, String msg) throws JSONException {
		return new JSONObject().put("rc", rc).put("msg", msg);
	}

	private synchronized JSONObject answer(String path, JSONObject req) throws JSONException {
		String account = tokens.get(req.optString("token"));
		Long player = cpTokens.get(req.optString("cp_token"));
		String gameId = req.optString("game_id");
		switch (path) {
			case "/user/valid_token":
				return new JSONObject().put("rc", account == null ? 13 : 0);
			case "/game/get_game_list": {
				if (account == null) {
					return rc(13, "token invalid");
				}
				String key = account + "/" + gameId;
				if (!gameAccounts.containsKey(key)) {
					long suid = 10000 + gameAccounts.size();
					gameAccounts.put(key, suid);
					suidAccounts.put(suid, account);
				}
				JSONObject game = new JSONObject().put("game_id", gameId)
						.put("game_info", new JSONObject().put("game_name", "Game " + gameId)
								.put("pkg_name", "game." + gameId).put("desc", "").put("icon_url", ""))
						.put("accounts", new JSONArray().put(new JSONObject()
								.put("account_id", gameAccounts.get(key)).put("account_name", account)));
				return new JSONObject().put("rc", 0)
						.put("data", new JSONObject().put("game_account", new JSONArray().put(game)));
			}
			case "/cps/get_game_token": {
				long suid = req.optLong("suid");
				if (account == null || !account.equals(suidAccounts.get(suid))) {
					return new JSONObject().put("data", rc(13, "token invalid"));
				}
				String gameToken = UUID.randomUUID().toString();
				gameTokens.put(gameToken, suid);
				return new JSONObject().put("data", new JSONObject().put("rc", 0).put("game_token", gameToken));
			}
			case "/api/v1/account/login": {
				Long suid = gameTokens.remove(req.optString("game_token"));
				if (suid == null || suid != req.optLong("suid")) {
					return result(13, "game token invalid");
				}
				String cpToken = UUID.randomUUID().toString();
				cpTokens.put(cpToken, suid);
				return result(0, "").put("cp_token", cpToken);
			}
			case "/api/v1/order/apply": {
				JSONObject commodity = catalogue.get(req.optString("commodity_id"));
				if (player == null) {
					return result(13, "cp token invalid");
				}
				if (commodity == null) {
					return result(404, "no such commodity");
				}
				String orderId = "order" + (orders.size() + 1);
				JSONObject order = new JSONObject().put("order_id", orderId)
						.put("price", commodity.getLong("price"))
						.put("price_type", commodity.getString("price_type"))
						.put("order_notify_url", getHost() + "/notify/" + orderId)
						.put("commodity_id", commodity.getString("commodity_id"))
						.put("suid", player).put("game_id", gameId).put("paid", false);
				orders.put(orderId, order);
				return result(0, "").put("order", order);
			}
			case "/cps/buy": {
				JSONObject order = orders.get(req.optString("out_order_id"));
				if (account == null || order == null) {
					return rc(13, "order invalid");
				}
				if (!pay) {
					return rc(402, "balance too low");
				}
				order.put("paid", true);
				return new JSONObject().put("rc", 0).put("data", new JSONObject().put("order_id", order.get("order_id")));
			}
			case "/api/v1/commodity/detail": {
				JSONObject commodity = catalogue.get(req.optString("commodity_id"));
				return commodity == null ? result(404, "no such commodity")
						: result(0, "").put("commodity", commodity);
			}
			case "/user/get_user_profile":
				if (account == null) {
					return rc(13, "token invalid");
				}
				return new JSONObject().put("rc", 0).put("data", new JSONObject().put("account", account)
						.put("nickname", account).put("avatar", getHost() + "/avatar/" + account + ".png"));
			case "/api/v1/account/profile": {
				if (player == null) {
					return result(13, "cp token invalid");
				}
				JSONArray bought = new JSONArray();
				for (JSONObject order : orders.values()) {
					if (order.getBoolean("paid") && player.equals(order.getLong("suid"))
							&& gameId.equals(order.getString("game_id"))) {
						bought.put(catalogue.get(order.getString("commodity_id")));
					}
				}
				return result(0, "").put("bought", bought);
			}
			case "/forum_app/new_post": {
				if (account == null) {
					return rc(13, "token invalid");
				}
				JSONObject post = new JSONObject().put("post_id", posts.size() + 1).put("game_id", gameId)
						.put("account", account).put("message", req.optString("message"));
				posts.add(post);
				return new JSONObject().put("rc", 0).put("data", post);
			}
			case "/api/v1/msg/query":
			case "/api/v1/msg/get_list": {
				if (player == null) {
					return result(13, "cp token invalid");
				}
				JSONArray list = new JSONArray();
				for (JSONObject message : messages) {
					if (message.getString("game_id").equals(gameId)
							&& (path.endsWith("get_list") || !message.getBoolean("delivered"))) {
						list.put(new JSONObject().put("msg_id", message.get("msg_id")).put("content", message.get("content")));
						if (path.endsWith("query")) {
							message.put("delivered", true);
						}
					}
				}
				return result(0, "").put("messages", list);
			}
			case "/api/v1/feedback":
				feedback.add(req.getJSONObject("gametime"));
				return new JSONObject().put("rc", 0);
			default:
				return rc(404, "no such path");
		}
	}
}
