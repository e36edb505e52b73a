/*
 * Falls back to local SLF4J logging. Each failed or overflowed message is written at error level
 * to a logger named by the message's own logger field. Nothing is kept, so recover returns null,
 * and starting or stopping recovery does nothing.
 */
package com.lorralio.log.client.faulttolerance.impl;

import com.lorralio.log.client.LogClient;
import com.lorralio.log.client.faulttolerance.FaultTolerance;
import com.lorralio.log.client.log.LogMode;
import com.lorralio.log.common.LogMessage.LogMsg;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 基于本地日志的日志容错
 *
 */
public class FaultToleranceByLog implements FaultTolerance{

	@Override
	public void sendFail(LogMsg logMsg) {
		Logger logger = LoggerFactory.getLogger(logMsg.getLogger());
		logger.error(logMsg.getMsg());
	}

	@Override
	public void memoryOverflow(LogMsg logMsg) {
		Logger logger = LoggerFactory.getLogger(logMsg.getLogger());
		logger.error(logMsg.getMsg());
	}

	@Override
	public List<LogMsg> recover() {
		return null;
	}

	@Override
	public boolean supportRecover() {
		return false;
	}

	@Override
	public void startRecover(LogClient logClient,LogMode logMode) {
	}

	@Override
	public void stopRecover() {}
}
