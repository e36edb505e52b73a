/*
 * Silently discards failed and overflowed messages. It reports no recovery support and recover
 * returns null, so callers must check supportRecover before using the list.
 */
package com.lorralio.log.client.faulttolerance.impl;

import com.lorralio.log.client.LogClient;
import com.lorralio.log.client.faulttolerance.FaultTolerance;
import com.lorralio.log.client.log.LogMode;
import com.lorralio.log.common.LogMessage.LogMsg;

import java.util.List;

/**
 * 
 * 忽略错误
 *
 */
public class IgnoreFail implements FaultTolerance{

	@Override
	public void sendFail(LogMsg logMsg) {}

	@Override
	public void memoryOverflow(LogMsg logMsg) {}

	@Override
	public List<LogMsg> recover() {
		return null;
	}

	@Override
	public boolean supportRecover() {
		return false;
	}

	@Override
	public void startRecover(LogClient logClient,LogMode logMode) {}
	@Override
	public void stopRecover() {}
}
