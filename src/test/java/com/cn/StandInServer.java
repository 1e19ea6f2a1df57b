/*
 * JUnit rule that starts a separate JVM running the TrackingServer script on a free port before
 * each test and kills it afterwards. Tests store its address in the app's preferences with
 * pointAppAtServer, can stop and start it mid-test to cut the connection, and use waitFor to pump
 * the main looper while the app's background threads talk to it.
 */
package com.cn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/** Runs stubs/server/TrackingServer.java on a free loopback port for one test. */
public class StandInServer extends ExternalResource {
	public int port;
	private Process process;

	@Override
	protected void before() throws Exception {
		// Port 0 lets the operating system pick a free port; the probe is closed so the child
		// process can bind the same one.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		start();
	}

	@Override
	protected void after() {
		stop();
	}

	public void start() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The JVM runs the .java file directly in single-file source mode, so the script path is
		// relative to the working directory and the port is its only argument.
		process = new ProcessBuilder(java, "stubs/server/TrackingServer.java", String.valueOf(port))
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line = out.readLine();
		// Start blocks until the first output line; end of stream or any line not starting with
		// "listening" means the server failed.
		if (line == null || !line.startsWith("listening")) {
			throw new IllegalStateException("stand-in server did not start: " + line);
		}
	}

	public void stop() {
		if (process != null) {
			// Waiting for the process to exit after destroy lets start() reuse the same port later
			// in the test.
			process.destroy();
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** What ServerSetDialog and the log-in check store: the app then talks to this server. */
	public void pointAppAtServer(Context context) {
		context.getSharedPreferences("landInfo", Context.MODE_PRIVATE).edit()
				.putString("ipAddress", "127.0.0.1").putString("port", String.valueOf(port)).commit();
	}

	/** Runs the main looper until the condition holds, as the app's background threads answer. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The 15 s deadline is wall-clock time; idle() runs queued main-looper tasks without
		// moving the looper clock, and the sleep gives network threads time to answer.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("condition not reached in 15 s");
	}
}
