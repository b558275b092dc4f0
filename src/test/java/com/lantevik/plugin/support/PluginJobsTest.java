/*
 * End-to-end tests of the plug-in's socket functions. Each test builds a PluginHost, usually sends
 * Init, then sends game requests and checks the reply, the messages handed to the host and what
 * lands in the plug-in's preferences. The SdkServer is static and shared by every test in the run,
 * so tests that count orders or messages use their own game id to keep other tests' data out. Host
 * messages queue in order, so a test must take every message a step produces before it checks the
 * next one.
 */
package com.lantevik.plugin.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Message;

import com.lantevik.plugin.demo.ApiConfig;
import com.lantevik.plugin.demo.DesCipher;
import com.lantevik.plugin.demo.PrefsHelper;
import com.lantevik.plugin.host.AccountProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
	private PluginHost host;

	/**
	 * Every test that calls start gets a fresh host, which also resets billing to unpaid; Init
	 * must answer the plain text Success.
	 */
	private PluginHost start(String gameId) throws Exception {
		host = new PluginHost(true);
		assertEquals("Success", host.send("{\"Function\":\"Init\",\"Gameid\":\"" + gameId + "\"}"));
		return host;
	}

	/**
	 * Fails with a JSONException when the reply is not a JSON object.
	 */
	private JSONObject call(String request) throws Exception {
		return new JSONObject(host.send(request));
	}

	private JSONObject login() throws Exception {
		JSONObject reply = call("{\"Function\":\"Login\"}");
		assertEquals(0, reply.getInt("rc"));
		return reply;
	}

	private JSONObject buy(String commodityId) throws Exception {
		return call("{\"Function\":\"Buy\",\"Commodityid\":\"" + commodityId + "\"}");
	}

	/** The "security" preferences the plug-in writes; it opens them once a process. */
	private static SharedPreferences securityPrefs() throws Exception {
		// Reflection reaches PrefsHelper's private static field, so the test reads the same
		// SharedPreferences object the plug-in writes through.
		Field prefs = PrefsHelper.class.getDeclaredField("prefs");
		prefs.setAccessible(true);
		return (SharedPreferences) prefs.get(null);
	}

	private static String encrypted(String value) throws Exception {
		// Keyed by the app's package name; comparisons with stored values rely on DES here using
		// no random IV, so equal plaintext gives equal text.
		return new DesCipher(RuntimeEnvironment.getApplication().getPackageName()).encrypt(value);
	}

	private static String nextData(Message message, int what) {
		// Checks the what code first; a null from nextMessage's timeout fails here with a
		// NullPointerException.
		assertEquals(what, message.what);
		return message.getData().getString("data");
	}

	@Test
	public void startOpensSocketReadsMarkerAndTakesClientVersion() throws Exception {
		host = new PluginHost(true);
		// An unknown function answers an empty string; because send retries, this first request
		// also waits for the socket to come up.
		assertEquals("", host.send("{\"Function\":\"none\"}"));
		JSONObject info = CoreLogic.getInstance().getPluginsInfo(host.plugin);
		assertEquals(PluginHost.CLIENT_VERSION_CODE, info.getInt("ggvercode"));
		assertEquals("Security", info.getJSONArray("plugins").getJSONObject(0).getString("plugin_label"));

		// The DCIM/sdktest marker file switches initUrl to the port 444 hosts, and its absence to
		// the plain ones; the folder is made first because createNewFile creates no parent
		// folders.
		File marker = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "sdktest");
		marker.getParentFile().mkdirs();
		assertTrue(marker.createNewFile());
		CoreLogic.getInstance().initUrl();
		assertEquals("https://bbs.sdk-server.example:444", ApiConfig.defaultHost);
		assertEquals("https://cp40.sdk-server.example:444", ApiConfig.listHost);
		assertTrue(marker.delete());
		// This leaves ApiConfig on the real hosts rather than the loopback server; the next test's
		// PluginHost points it back.
		CoreLogic.getInstance().initUrl();
		assertEquals("https://bbs.sdk-server.example", ApiConfig.defaultHost);
		assertEquals("https://cp40.sdk-server.example", ApiConfig.listHost);
	}

	@Test
	public void initReportsGameTimeStart() throws Exception {
		start("1001");
		// Polls up to 50 times at 100 ms each, since the report can reach the server after Init
		// has already answered.
		for (int i = 0; i < 50 && PluginHost.server.feedback.isEmpty(); i++) {
			Thread.sleep(100);
		}
		JSONObject report = PluginHost.server.feedback.get(0);
		assertTrue(report.has("gametime_start"));
		assertEquals(PluginHost.CLIENT_VERSION_CODE, report.getInt("ggvercode"));
	}

	@Test
	public void loginBySignedInClientSavesTokenAndTellsHost() throws Exception {
		start("1001");
		// Signing in at the provider first gives the client a token before the plug-in asks for
		// one.
		host.provider.signIn();
		JSONObject reply = login();
		String data = reply.getString("data");
		assertTrue(new JSONObject(data).has("token"));
		// Message what 5 carries the login reply's own text to the host, and the token preference
		// holds that reply's data, encrypted.
		assertEquals(reply.toString(), nextData(host.nextMessage(), 5));
		assertEquals(encrypted(data), securityPrefs().getString("token", null));
	}

	@Test
	public void loginFallsBackToClientSignIn() throws Exception {
		start("1001");
		// There is no signIn beforehand, so the token can only come from the client signing in at
		// the plug-in's request.
		assertTrue(new JSONObject(login().getString("data")).has("token"));
		assertEquals(5, host.nextMessage().what);
	}

	@Test
	public void loginWithoutClientAnswers102() throws Exception {
		host = new PluginHost(false);
		host.send("{\"Function\":\"Init\",\"Gameid\":\"1001\"}");
		assertEquals(102, call("{\"Function\":\"Login\"}").getInt("rc"));
	}

	@Test
	public void isLoginAsksForLoginUntilLoggedIn() throws Exception {
		start("1001");
		JSONObject before = call("{\"Function\":\"isLogin\"}");
		// Before login the plug-in answers 13 with its fixed message asking the player to log in
		// again.
		assertEquals(13, before.getInt("rc"));
		assertEquals("您需要重新登录", before.getString("msg"));
		login();
		JSONObject after = call("{\"Function\":\"isLogin\"}");
		assertEquals(0, after.getInt("rc"));
		assertTrue(after.getJSONObject("data").has("token"));
	}

	@Test
	public void buyPaysByCoinsOrClientAndTellsHost() throws Exception {
		start("1001");
		// Buying before login answers 13 and still hands the host a message; that message and the
		// login message are taken unread so the queue lines up.
		assertEquals(13, buy("gem_pack").getInt("rc"));
		host.nextMessage();
		login();
		host.nextMessage();

		JSONObject coins = buy("gem_pack");
		// gem_pack is priced in GGS and goes through the server's coin purchase, which answers 402
		// while billing is unpaid; the reply echoes the commodity id and reaches the host as what
		// 6.
		assertEquals(402, coins.getInt("rc"));
		assertEquals("gem_pack", coins.getString("Commodityid"));
		assertEquals(coins.toString(), nextData(host.nextMessage(), 6));

		JSONObject money = buy("vip_month");
		// vip_month is priced in CNY, so payment goes to the client, whose provider answers error
		// code 1.
		assertEquals(AccountProvider.UNPAID, money.getInt("rc"));
		assertEquals("vip_month", money.getString("Commodityid"));
		assertEquals(money.toString(), nextData(host.nextMessage(), 6));

		// Clearing the active network makes the next purchase answer -1, and the reply is still
		// handed to the host.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
				.setActiveNetworkInfo(null);
		JSONObject offline = buy("gem_pack");
		assertEquals(-1, offline.getInt("rc"));
		assertEquals(offline.toString(), nextData(host.nextMessage(), 6));
	}

	@Test
	public void commodityDetailAndGuideTellHost() throws Exception {
		start("1001");
		// Both functions answer the commodity object as JSON and hand the same text to the host as
		// what 7.
		for (String function : new String[]{"getCommodityDetail", "getGuide"}) {
			String reply = host.send("{\"Function\":\"" + function + "\",\"Commodityid\":\"vip_month\"}");
			assertEquals("CNY", new JSONObject(reply).getString("price_type"));
			assertEquals(reply, nextData(host.nextMessage(), 7));
		}
		// An unknown commodity answers the server's message as plain text, not as JSON.
		assertEquals("no such commodity", host.send("{\"Function\":\"getCommodityDetail\",\"Commodityid\":\"x\"}"));
	}

	@Test
	public void profileIsAnsweredAndKeptEncrypted() throws Exception {
		start("1001");
		login();
		JSONObject profile = call("{\"Function\":\"getProfile\"}");
		assertEquals(0, profile.getInt("rc"));
		JSONObject data = profile.getJSONObject("data");
		// gg_player is the account that AccountProvider signs in.
		assertEquals("gg_player", data.getString("account"));
		// Compares against the re-serialized data; this holds because Android's JSONObject keeps
		// key order, so parsing and printing give back the same text.
		assertEquals(encrypted(data.toString()), securityPrefs().getString("profile", null));
	}

	@Test
	public void boughtListsPaidOrders() throws Exception {
		// A game id that no other test uses gives a fresh server-side player, so only this test's
		// order can be listed.
		start("3003");
		login();
		// Turns billing on for the rest of this test only; the next PluginHost resets it.
		PluginHost.server.setPay(true);
		assertEquals(0, buy("gem_pack").getInt("rc"));
		JSONObject bought = new JSONObject(host.send("{\"Function\":\"getBought\"}"));
		assertEquals("gem_pack", bought.getJSONArray("bought").getJSONObject(0).getString("commodity_id"));
	}

	@Test
	public void commentIsPosted() throws Exception {
		start("1001");
		login();
		JSONObject reply = call("{\"Function\":\"Comment\",\"commentValue\":\"good game\"}");
		// The reply carries the stored post, whose message is the text that was sent.
		assertEquals("good game", reply.getJSONObject("data").getString("message"));
	}

	@Test
	public void pushNewAnswersOnlyUndelivered() throws Exception {
		// Its own game id keeps messages queued by other tests out of the lists.
		start("4004");
		login();
		PluginHost.server.addMessage("4004", "first");
		// The first PushNew returns the message and marks it delivered on the server, so the
		// second returns only the newer one.
		assertEquals("first", call("{\"Function\":\"PushNew\"}").getJSONArray("messages").getJSONObject(0).getString("content"));
		PluginHost.server.addMessage("4004", "second");
		JSONObject reply = call("{\"Function\":\"PushNew\"}");
		assertEquals(1, reply.getJSONArray("messages").length());
		assertEquals("second", reply.getJSONArray("messages").getJSONObject(0).getString("content"));
	}

	@Test
	public void pushAllAnswersEveryMessage() throws Exception {
		start("5005");
		login();
		PluginHost.server.addMessage("5005", "first");
		call("{\"Function\":\"PushNew\"}");
		// PushAll returns delivered messages too, so the one PushNew already fetched still counts.
		assertEquals(1, call("{\"Function\":\"PushAll\"}").getJSONArray("messages").length());
	}

	@Test
	public void avatarIsDownloadedOverHttpsAndHttp() throws Exception {
		start("1001");
		byte[] served = Files.readAllBytes(Paths.get("stubs/avatar.png"));
		// The loop variable shadows the host field, hence this.host below; both the https and the
		// plain http address must work.
		for (String host : new String[]{PluginHost.server.getHost(), PluginHost.server.getPlainHost()}) {
			String path = this.host.send("{\"Function\":\"getAvatar\",\"avatarUrl\":\"" + host + "/avatar/a.png\"}");
			// The reply is the path of a local file holding the downloaded bytes; deleting it
			// keeps runs from leaving files behind.
			assertArrayEquals(served, Files.readAllBytes(Paths.get(path)));
			assertTrue(new File(path).delete());
		}
	}
}
