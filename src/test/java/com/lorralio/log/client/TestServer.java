/*
 * Runs a LogServer on a loopback port in a daemon thread and keeps what it prints in memory, so
 * tests can wait for and read the printed lines. It also builds LogMsg values and offers the
 * polling await the other tests use. A server built with a known port can take the place of a
 * closed one on that port.
 */
package com.lorralio.log.client;

import com.lorralio.log.common.LogMessage;
import com.lorralio.log.server.LogServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/**
 * The stand-in log server of stubs/ on a loopback port, with the lines it prints.
 */
public class TestServer {

	public final int port;

	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	private final LogServer logServer;

	public TestServer(int port) throws IOException {
		this.port = port;
		// Autoflush with UTF-8 pairs with lines() decoding as UTF-8, so non-ASCII messages compare
		// equal.
		logServer = new LogServer(port, new PrintStream(printed, true, "UTF-8"));
		Thread acceptor = new Thread(logServer, "TestServer " + port);
		// Daemon so a server left running does not hold the JVM open and is not taken for a client
		// thread by the close test.
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public TestServer() throws IOException {
		this(freePort());
	}

	/**
	 * Binds port 0 to let the OS pick a free port, then closes at once; nothing reserves the port
	 * afterwards.
	 */
	public static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

	/** Waits until the server has printed count lines, and returns them. */
	public List<String> awaitLines(int count) throws Exception {
		await(() -> lines().size() >= count);
		return lines();
	}

	private List<String> lines() throws UnsupportedEncodingException {
		String text = printed.toString("UTF-8");
		// An empty buffer gives an empty list rather than one empty string; split drops the empty
		// string after the final newline, so "a\nb\n" gives two lines.
		return text.isEmpty() ? Arrays.<String>asList() : Arrays.asList(text.split("\n"));
	}

	public void close() {
		logServer.close();
	}

	public static LogMessage.LogMsg logMsg(long time, LogMessage.Level level, String logger, String msg) {
		return LogMessage.LogMsg.newBuilder().setTime(time).setLevel(level).setThread("test-thread")
				.setLogger(logger).setMsg(msg).build();
	}

	/** Waits up to 10 s for condition to hold, and fails if it doesn't. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Rechecks every 20 ms; the assertTrue calls the condition once more, so one that turns
		// true right at the deadline still passes.
		while (!condition.call() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue("condition not met in 10 s", condition.call());
	}
}
