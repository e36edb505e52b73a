/*
 * Sends each message to the server on the calling thread, with no queue, so shutdown has nothing
 * to flush.
 */
package com.lorralio.log.client.log.impl;

import com.lorralio.log.client.LogClient;
import com.lorralio.log.client.faulttolerance.FaultTolerance;
import com.lorralio.log.client.log.LogMode;
import com.lorralio.log.common.LogMessage.LogMsg;

/**
 * 
 * 同步发送
 *
 */
public class SynLog extends LogMode{

	public SynLog(LogClient logClient, FaultTolerance faultTolerance) {
		super(logClient, faultTolerance);
	}

	@Override
	public void log(LogMsg logMsg) {
		this.send2Server(logMsg);
	}

	@Override
	public void shutdown() {
	}

}
