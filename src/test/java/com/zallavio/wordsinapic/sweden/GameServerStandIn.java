package com.zallavio.wordsinapic.sweden;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Starts the game server stand-in (stubs/server) for the test run and stops it afterwards; its
 * request log goes to the test output and to target/server.log, where tests read it.
 */
public class GameServerStandIn extends RunListener {
	private Process server;

	@Override
	public void testRunStarted(Description description) throws Exception {
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"stubs/server/GameServer.java", "target/server.p12", "changeit", "stubs/server/levels.json", "stubs/server/popups.json")
				.redirectErrorStream(true).start();
		// The hook also ends the server when the JVM exits without testRunFinished.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		Thread log = new Thread(() -> {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
					PrintWriter file = new PrintWriter(new FileWriter(TestSupport.SERVER_LOG, java.nio.charset.StandardCharsets.UTF_8), true)) {
				for (String line; (line = reader.readLine()) != null;) {
					// The writer flushes each line, so awaitRequest, which rereads the file while
					// polling, sees the line at once.
					file.println(line);
					System.out.println("[server] " + line);
				}
			} catch (IOException e) {
			}
		});
		log.setDaemon(true);
		log.start();
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("127.0.0.1", 443)) {
				return;
			} catch (IOException e) {
				if (!server.isAlive()) break;
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("The game server stand-in did not start on 127.0.0.1:443");
	}

	@Override
	public void testRunFinished(Result result) {
		server.destroy();
	}
}
