/*
 * Runs as a daemon thread, so it never keeps the process alive. Its run method binds the fixed
 * port on loopback only, with a backlog of 50, and hands each accepted connection to a fresh
 * thread, so connections are served concurrently. Each connection then answers any number of
 * request lines until the game closes it.
 */
package com.lantevik.plugin.support;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The plug-in's door for games: a loopback TCP socket on which each line read is
 * a JSON request for {@link CoreLogic#callFunction(String)}, and each reply is
 * written back as one line.
 */
public class SupportServerSocket extends Thread {
	public static final int PORT = 21987;

	private final CoreLogic coreLogic;

	public SupportServerSocket(CoreLogic coreLogic) {
		this.coreLogic = coreLogic;
		// Must be set before start, since setDaemon throws once the thread is alive.
		setDaemon(true);
	}

	@Override
	public void run() {
		// If the port is already taken or binding fails, the stack trace is printed and the thread
		// ends with no server listening.
		try (ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress())) {
			while (true) {
				final Socket socket = server.accept();
				new Thread(new Runnable() {
					@Override
					public void run() {
						serve(socket);
					}
				}).start();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket;
			 BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			 Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
			String line;
			while ((line = in.readLine()) != null) {
				// Requests on one connection are answered in order, and a null answer is written
				// as the text null; flushing after each reply lets the game's readLine return
				// without waiting for more output.
				out.write(coreLogic.callFunction(line) + "\n");
				out.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
