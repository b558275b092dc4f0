/*
 * Loads the plug-in the way the host client does, then talks to it as a game would. The
 * constructor prepares the shared SdkServer, optionally registers AccountProvider, loads the
 * plug-in through PluginManager, sends it the client version and points ApiConfig at the server.
 * After that, send drives the plug-in's socket and nextMessage reads what the plug-in handed the
 * host.
 */
package com.lantevik.plugin.support;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Message;

import com.lantevik.plugin.PluginManager;
import com.lantevik.plugin.demo.ApiConfig;
import com.lantevik.plugin.demo.ProviderConstants;
import com.lantevik.plugin.host.AccountProvider;
import com.lantevik.plugin.host.SdkServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Does the host client's part under Robolectric: the stand-ins, the plug-in's load, a game's socket. */
public class PluginHost {
	/** One server a run: the plug-in's statics and its game-time poller outlive a test. */
	public static SdkServer server;
	public final AccountProvider provider;
	public final PluginManager manager = new PluginManager();
	public final PluginEntry plugin = new PluginEntry();

	public static final int CLIENT_VERSION_CODE = 321;

	public PluginHost(boolean withAccountProvider) throws Exception {
		if (server == null) {
			server = new SdkServer();
		}
		// Billing is reset to unpaid for every new host, so a test that turned payment on cannot
		// carry it into the next.
		server.setPay(false);
		// With no provider, nothing answers at ProviderConstants.authority, which lets a test run
		// without the client.
		provider = withAccountProvider
				? Robolectric.setupContentProvider(AccountProvider.class, ProviderConstants.authority) : null;
		if (provider != null) {
			provider.setServer(server);
		}
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = "com.lantevik.plugin.support";
		info.versionCode = 1;
		// Loads under the name security and the label Security, which getPluginsInfo later
		// reports.
		manager.load(plugin, app, app, "security", "Security", info);
		Bundle args = new Bundle();
		args.putInt("versionCode", CLIENT_VERSION_CODE);
		// The host call with what 10 carries the client's versionCode; tests expect it back as
		// ggvercode, that is 321.
		plugin.pluginCall(null, "host", 10, args);
		// Set after loading and the host call, so the plug-in's later requests go to the loopback
		// server.
		ApiConfig.defaultHost = server.getHost();
		ApiConfig.listHost = server.getHost();
	}

	/** Sends one request line to the plug-in's socket, as a game does, and answers the reply line. */
	public String send(String request) throws IOException, InterruptedException {
		// Retries only a refused connection, every 100 ms for 51 attempts (tries 0 to 50), giving
		// the socket thread about 5 s to bind; any other IOException propagates at once. Each
		// request uses a fresh connection.
		for (int tries = 0; ; tries++) {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), SupportServerSocket.PORT)) {
				Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				out.write(request + "\n");
				out.flush();
				// Null if the plug-in closes the connection without answering.
				return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
						.readLine();
			} catch (ConnectException e) {
				if (tries == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/** The next message that the plug-in handed the host, or null. */
	public Message nextMessage() throws InterruptedException {
		// Waits up to 5 s.
		return manager.messages.poll(5, TimeUnit.SECONDS);
	}
}
