package com.zallavio.wordsinapic.sweden;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Starts the game server stand-in (stubs/server) for the test run and stops it afterwards; its
 * request log goes to the test output.
 */
public class GameServerStandIn extends RunListener {
	private Process server;

	@Override
	public void testRunStarted(Description description) throws Exception {
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"stubs/server/GameServer.java", "target/server.p12", "changeit", "stubs/server/levels.json", "stubs/server/popups.json")
				.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		Thread log = new Thread(() -> {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
				for (String line; (line = reader.readLine()) != null;) System.out.println("[server] " + line);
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
