/*
 * Defines how log messages that could not be sent or queued are handled, plus an optional recovery
 * cycle. Callers check supportRecover first. If it is supported, startRecover must be called with
 * the client and a LogMode before stored messages are replayed, and stopRecover ends the cycle.
 */
package com.lorralio.log.client.faulttolerance;

import com.lorralio.log.client.LogClient;
import com.lorralio.log.client.faulttolerance.impl.FaultToleranceByLog;
import com.lorralio.log.client.faulttolerance.impl.IgnoreFail;
import com.lorralio.log.client.log.LogMode;
import com.lorralio.log.common.LogMessage.LogMsg;

import java.util.List;

/**
 * 
 * 日志容错:本地日志、Derby
 *
 */
public interface FaultTolerance {
	/**
	 * 发送失败
	 * @param logMsg
	 */
	void sendFail(LogMsg logMsg);
	/**
	 * log使用的内存空间不足
	 * @param logMsg
	 */
	void memoryOverflow(LogMsg logMsg);

	/**
	 * 取出待重发的失败日志
	 */
	List<LogMsg> recover();

	/**
	 * 是否支持重发机制
	 * @return
	 */
	boolean supportRecover();

	/**
	 * 启动erover机制，如果支持错误恢复则必须调用该方法
	 * logClient:支持recover的日志发送客户端
	 * logMode：支持在recover时调用log,因为同步log发送后就丢弃了日志与recover无意义
	 */
	void startRecover(LogClient logClient,LogMode logMode);
	
	/**结束recover*/
	void stopRecover();
	
	/**
	 * Shared instances for all callers. Both implementations shown have no fields, so one object
	 * can serve everyone.
	 */
	final static FaultTolerance IgnorFailFaultTolerance = new IgnoreFail();
	final static FaultTolerance FaultToleranceByLog = new FaultToleranceByLog();
}
