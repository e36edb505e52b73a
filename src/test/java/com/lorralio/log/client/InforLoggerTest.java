/*
 * Checks InforLogger end to end against a TestServer on a loopback port, which each test gets
 * fresh before it runs and closes after it. Messages go through a LogClient, and the test compares
 * the tab-separated lines the server prints. The tests cover the plain synchronous path, and that
 * close delivers a message logged just before it and leaves no new non-daemon thread behind. They
 * also cover the Derby path, where messages logged while the server is down are stored and later
 * resent to a server listening on the same port.
 */
package com.lorralio.log.client;

import com.lorralio.log.client.faulttolerance.impl.FaultToleranceByDerby;
import com.lorralio.log.client.log.impl.SynLog;
import com.lorralio.log.common.LogMessage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.lorralio.log.client.TestServer.await;
import static com.lorralio.log.client.TestServer.logMsg;
import static com.lorralio.log.server.LogServer.line;
import static org.junit.Assert.assertEquals;

public class InforLoggerTest {

	private TestServer server;

	@Before
	public void startServer() throws Exception {
		server = new TestServer();
	}

	@After
	public void stopServer() {
		server.close();
	}

	@Test
	public void synLogSendsEveryField() throws Exception {
		InforLogger inforLogger = new InforLogger(new LogClient("127.0.0.1", server.port));
		try {
			inforLogger.log("a.logger", 1000L, LogMessage.Level.INFO_INT, "thread-1", "first");
			// The non-ASCII text checks that the message survives the round trip, since TestServer
			// prints and reads its lines as UTF-8.
			inforLogger.log("b.logger", 2000L, LogMessage.Level.ERROR_INT, "thread-2", "second 第二");
			assertEquals(Arrays.asList("1000\tINFO_INT\tthread-1\ta.logger\tfirst",
					"2000\tERROR_INT\tthread-2\tb.logger\tsecond 第二"), server.awaitLines(2));
		} finally {
			inforLogger.close();
		}
	}

	@Test
	public void closeSendsWhatWasLoggedAndEndsEveryThreadOfTheClient() throws Exception {
		// Threads alive before the client exists; any later thread that is not a daemon must be
		// gone after close, or the await below fails after 10 s.
		final Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		InforLogger inforLogger = new InforLogger(new LogClient("127.0.0.1", server.port));
		LogMessage.LogMsg logged = logMsg(1L, LogMessage.Level.INFO_INT, "a.logger", "just before close");
		inforLogger.log(logged);
		inforLogger.close();
		assertEquals(Arrays.asList(line(logged)), server.awaitLines(1));
		await(() -> {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (!before.contains(thread) && !thread.isDaemon()) {
					return false;
				}
			}
			return true;
		});
	}

	@Test
	public void derbyKeepsFailedMessagesAndRecoverResendsThem() throws Exception {
		final FaultToleranceByDerby derby = new FaultToleranceByDerby("recover-test", 100, 10);
		derby.getDerbyDao().truncate();
		final LogClient logClient = new LogClient("127.0.0.1", server.port, derby);
		InforLogger inforLogger = new InforLogger(logClient, derby, new SynLog(logClient, derby));
		try {
			// Waiting for the channel to close means both logs below are made while the client has
			// no open connection, and the count of 2 shows both were stored in Derby.
			server.close();
			await(() -> !logClient.getLogClientChannel().isOpen());
			LogMessage.LogMsg first = logMsg(1L, LogMessage.Level.WARN_INT, "a.logger", "kept 1");
			LogMessage.LogMsg second = logMsg(2L, LogMessage.Level.INFO_INT, "a.logger", "kept 2");
			inforLogger.log(first);
			inforLogger.log(second);
			assertEquals(2, derby.getDerbyDao().getCount());

			// The new server takes the same port and the lines arrive with no further log call, so
			// they come from the recovery, which also empties the Derby table. They are compared
			// as sets because the resend order is not checked.
			server = new TestServer(server.port);
			assertEquals(new HashSet<>(Arrays.asList(line(first), line(second))),
					new HashSet<>(server.awaitLines(2)));
			assertEquals(0, derby.getDerbyDao().getCount());
		} finally {
			inforLogger.close();
		}
	}
}
