/*
 * Checks that FaultToleranceByLog.sendFail reports a lost message at ERROR under the message's own
 * logger name, by swapping System.err for an in-memory stream during the call.
 */
package com.lorralio.log.client.faulttolerance.impl;

import com.lorralio.log.client.faulttolerance.FaultTolerance;
import com.lorralio.log.common.LogMessage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import static com.lorralio.log.client.TestServer.logMsg;
import static org.junit.Assert.assertTrue;

public class FaultToleranceByLogTest {

	@Test
	public void sendFailLogsAnErrorUnderTheMessagesLogger() {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			FaultTolerance.FaultToleranceByLog.sendFail(
					logMsg(1L, LogMessage.Level.INFO_INT, "some.logger", "lost message"));
		} finally {
			// Restored in finally so later output goes to the real stream even if sendFail throws.
			System.setErr(err);
		}
		assertTrue(printed.toString(), printed.toString().contains("ERROR some.logger - lost message"));
	}
}
