/*
 * Checks that a write failing on the channel hands the message to the client's
 * FaultToleranceByDerby, seen as one row in its table; the table is truncated first so the count
 * starts at 0, and nothing listens on the free port.
 */
package com.lorralio.log.client;

import com.lorralio.log.client.faulttolerance.impl.FaultToleranceByDerby;
import com.lorralio.log.common.LogMessage;

import org.junit.Test;

import static com.lorralio.log.client.TestServer.await;
import static com.lorralio.log.client.TestServer.logMsg;

public class LogClientTest {

	@Test
	public void failedWriteGoesToSendFail() throws Exception {
		final FaultToleranceByDerby derby = new FaultToleranceByDerby("write-fail-test");
		derby.getDerbyDao().truncate();
		LogClient logClient = new LogClient("127.0.0.1", TestServer.freePort(), derby);
		try {
			// An open channel that is not connected: every write on it fails.
			logClient.setLogClientChannel(logClient.getLogClientChannelFactory()
					.newChannel(logClient.getLogClientBootstrap().getPipelineFactory().getPipeline()));
			logClient.writeLogMsg(logMsg(1L, LogMessage.Level.INFO_INT, "client", "failed write"));
			// Polled, since the row may appear only after writeLogMsg has returned.
			await(() -> derby.getDerbyDao().getCount() == 1);
		} finally {
			logClient.destoryLogClient();
		}
	}
}
