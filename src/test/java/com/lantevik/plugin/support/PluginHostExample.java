/*
 * Runs as a JUnit test only so that Robolectric can host the plug-in; it asserts nothing and just
 * prints. Lines are read in order through one PluginHost, so each request sees the state the
 * earlier ones left.
 */
package com.lantevik.plugin.support;

import android.os.Message;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host example: loads the plug-in as the host client does, then sends each line of a
 * requests file (-Drequests=FILE; src/test/resources/requests.txt by default) to the plug-in's
 * socket as a game does, printing each reply and each message the plug-in hands the host.
 * In a line, ${host} and ${plainHost} stand for the server stand-in's https and http addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {

	@Test
	public void run() throws Exception {
		PluginHost host = new PluginHost(true);
		String file = System.getProperty("requests", "src/test/resources/requests.txt");
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			// Blank lines are skipped; every other line must be a JSON object, or the run fails
			// while parsing it.
			if (line.trim().isEmpty()) {
				continue;
			}
			String request = line.replace("${host}", PluginHost.server.getHost())
					.replace("${plainHost}", PluginHost.server.getPlainHost());
			JSONObject arg = new JSONObject(request);
			// An Init line first queues a welcome message on the server for its game, so later
			// push requests in the file have something to fetch.
			if ("Init".equals(arg.optString("Function"))) {
				PluginHost.server.addMessage(arg.optString("Gameid"), "Welcome to game " + arg.optString("Gameid"));
			}
			System.out.println("> " + request);
			System.out.println("< " + host.send(request));
			// Drains the queue without waiting, so a message the plug-in hands over only after its
			// reply may print under a later request.
			for (Message m = host.manager.messages.poll(); m != null; m = host.manager.messages.poll()) {
				System.out.println("  host got message " + m.what + ": " + m.getData().getString("data"));
			}
		}
	}
}
