/*
 * Base for send strategies. Subclasses decide how a message reaches send2Server and keep the
 * client and fault-tolerance policy. The list overload lets recovery feed a batch back through the
 * subclass's single-message log, in list order.
 */
package com.lorralio.log.client.log;

import com.lorralio.log.client.LogClient;
import com.lorralio.log.client.faulttolerance.FaultTolerance;
import com.lorralio.log.common.LogMessage.LogMsg;

import java.util.List;

/**
 * 
 * 日志发送模式:同步、异步、本地日志、远程日志
 *
 */
public abstract class LogMode {
	protected final LogClient logClient;
	protected final FaultTolerance faultTolerance;
	
	public LogMode(final LogClient logClient,final FaultTolerance faultTolerance){
		this.logClient = logClient;
		this.faultTolerance = faultTolerance;
	}
	
	/**日志发送到日志服务器*/
	public void send2Server(LogMsg logMsg) {
		logClient.writeLogMsg(logMsg);
	}
	
	public void log(List<LogMsg> logs) {
		for(LogMsg logMsg : logs){
			log(logMsg);
		}
	}

	public abstract void log(LogMsg logMsg) ;

	public abstract void shutdown() ;
}
