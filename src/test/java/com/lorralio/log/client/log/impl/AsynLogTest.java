/*
 * Tests AsynLog, which queues logged messages and sends them to a LogClient from a scheduled
 * drain. The tests check that the drain sends queued messages and that shutdown flushes what is
 * still queued. They also check that a message that does not fit in the queue goes to the fault
 * tolerance given, and that shutting down during a running drain loses no message.
 */
package com.lorralio.log.client.log.impl;

import com.lorralio.log.client.LogClient;
import com.lorralio.log.client.TestServer;
import com.lorralio.log.client.faulttolerance.FaultTolerance;
import com.lorralio.log.client.faulttolerance.impl.FaultToleranceByDerby;
import com.lorralio.log.client.faulttolerance.impl.IgnoreFail;
import com.lorralio.log.common.LogMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import static com.lorralio.log.client.TestServer.logMsg;
import static com.lorralio.log.server.LogServer.line;
import static org.junit.Assert.assertEquals;

public class AsynLogTest {

	@Test
	public void sendsQueuedMessagesAndShutdownFlushesTheRest() throws Exception {
		TestServer server = new TestServer();
		LogClient logClient = new LogClient("127.0.0.1", server.port);
		try {
			logClient.startLogClient();
			// The first drain runs after 100 ms, the next one a minute later.
			AsynLog asynLog = new AsynLog(logClient, FaultTolerance.IgnorFailFaultTolerance, 100, 60000);
			LogMessage.LogMsg drained = logMsg(1L, LogMessage.Level.INFO_INT, "asyn", "drained");
			asynLog.log(drained);
			// This line arrives without shutdown, so it came from the scheduled drain.
			assertEquals(Arrays.asList(line(drained)), server.awaitLines(1));

			LogMessage.LogMsg flushed = logMsg(2L, LogMessage.Level.INFO_INT, "asyn", "flushed");
			asynLog.log(flushed);
			// The next periodic drain is a minute away, so seeing this line within the 10 s await
			// shows shutdown flushed it.
			asynLog.shutdown();
			assertEquals(Arrays.asList(line(drained), line(flushed)), server.awaitLines(2));
		} finally {
			logClient.destoryLogClient();
			server.close();
		}
	}

	@Test
	public void fullQueueHandsTheMessageToMemoryOverflow() throws Exception {
		FaultToleranceByDerby derby = new FaultToleranceByDerby("overflow-test");
		derby.getDerbyDao().truncate();
		LogClient logClient = new LogClient("127.0.0.1", TestServer.freePort());
		AsynLog asynLog = new AsynLog(logClient, derby, 1, 60000);
		try {
			asynLog.log(logMsg(1L, LogMessage.Level.INFO_INT, "asyn", "queued"));
			asynLog.log(logMsg(2L, LogMessage.Level.INFO_INT, "asyn", "overflow"));
			// The only row holds "overflow", not "queued", so only the message that did not fit
			// was handed to Derby.
			assertEquals("overflow", derby.getDerbyDao().getAll().get(0).getMsg());
			assertEquals(1, derby.getDerbyDao().getCount());
		} finally {
			asynLog.shutdown();
			logClient.destoryLogClient();
		}
	}

	@Test
	public void shutdownDuringAScheduledDrainLosesNothing() throws Exception {
		// Filled on the drain thread and read on the test thread once shutdown has returned.
		final List<String> failed = new ArrayList<String>();
		final CountDownLatch draining = new CountDownLatch(1);
		// Not started, so every send goes to sendFail on the draining thread.
		LogClient logClient = new LogClient("127.0.0.1", TestServer.freePort(), new IgnoreFail() {
			@Override
			public void sendFail(LogMessage.LogMsg logMsg) {
				failed.add(logMsg.getMsg());
				// Only the first failure sleeps 300 ms after counting down, holding the drain
				// mid-run while m3 is logged and shutdown is called.
				if (draining.getCount() > 0) {
					draining.countDown();
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
				}
			}
		});
		AsynLog asynLog = new AsynLog(logClient, FaultTolerance.IgnorFailFaultTolerance, 100, 60000);
		try {
			asynLog.log(logMsg(1L, LogMessage.Level.INFO_INT, "asyn", "m1"));
			asynLog.log(logMsg(2L, LogMessage.Level.INFO_INT, "asyn", "m2"));
			draining.await();
			asynLog.log(logMsg(3L, LogMessage.Level.INFO_INT, "asyn", "m3"));
			asynLog.shutdown();
			// All three in order shows that by the time shutdown returned, the drain in progress
			// had finished and m3, logged during it, was sent as well.
			assertEquals(Arrays.asList("m1", "m2", "m3"), failed);
		} finally {
			logClient.destoryLogClient();
		}
	}
}
