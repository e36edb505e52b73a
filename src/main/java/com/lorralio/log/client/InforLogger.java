/*
 * Sends log records to a log server as LogMsg protobuf messages, wrapping a LogClient with a
 * LogMode and a FaultTolerance strategy. Construction always tries to connect, and recovery starts
 * only when the connection succeeds and the strategy supports recovery. Each log overload builds
 * or receives a LogMsg and hands it to the LogMode. close stops recovery, shuts the mode down and
 * then destroys the client, in that order.
 */
package com.lorralio.log.client;

import com.lorralio.log.client.faulttolerance.FaultTolerance;
import com.lorralio.log.client.log.LogMode;
import com.lorralio.log.client.log.impl.SynLog;
import com.lorralio.log.common.LogMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InforLogger {

	private static final Logger LOG = LoggerFactory.getLogger(InforLogger.class);

	private final LogClient logClient;

	private final FaultTolerance faultTolerance;

	private final LogMode logMode;

	/**
	 * Uses IgnorFailFaultTolerance both here and inside the SynLog, so the mode and this logger
	 * share one strategy.
	 */
	public InforLogger(LogClient logClient) {
		this(logClient, FaultTolerance.IgnorFailFaultTolerance, new SynLog(logClient, FaultTolerance.IgnorFailFaultTolerance));
	}

	public InforLogger(LogClient logClient, FaultTolerance faultTolerance, LogMode logMode) {
		this.logClient = logClient;
		this.faultTolerance = faultTolerance;
		this.logMode = logMode;

		// && short-circuits after the connect, so a failed connect leaves recovery unstarted even
		// when the strategy supports it.
		if (logClient.startLogClient() && faultTolerance.supportRecover()) {
			faultTolerance.startRecover(logClient, logMode);
		}
	}

	/**
	 * Stamps the record with the current wall-clock time in milliseconds and the calling thread's
	 * name.
	 */
	public void log(String logger, LogMessage.Level level, String msg) {
		this.log(logger, System.currentTimeMillis(), level, Thread.currentThread().getName(), msg);
	}

	public void log(String logger, long time, LogMessage.Level level, String thread, String msg) {
		LogMessage.LogMsg logMsg = LogMessage.LogMsg.newBuilder()
				.setTime(time)
				.setLevel(level)
				.setThread(thread)
				.setLogger(logger)
				.setMsg(msg)
				.build();
		this.log(logMsg);
	}

	public void log(LogMessage.LogMsg logMsg) {
		logMode.log(logMsg);
	}

	/**
	 * The mode and recovery are stopped before the client they were given is destroyed.
	 */
	public void close() {
		faultTolerance.stopRecover();
		logMode.shutdown();
		logClient.destoryLogClient();
	}

	/**
	 * InforLogger HOST PORT: sends each line of standard input to the log server as an INFO
	 * message, and closes at the end of input.
	 */
	public static void main(String[] args) throws IOException {
		// args[0] is the host and args[1] the port; a missing argument or a non-numeric port
		// throws before any connection is made.
		InforLogger inforLogger = new InforLogger(new LogClient(args[0], Integer.parseInt(args[1])));
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = reader.readLine()) != null) {
			inforLogger.log(InforLogger.class.getName(), LogMessage.Level.INFO_INT, line);
		}
		inforLogger.close();
	}
}
