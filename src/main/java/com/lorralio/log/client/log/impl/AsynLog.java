/*
 * Sends log messages asynchronously through a bounded queue. log only offers to the queue and
 * passes messages that do not fit to memoryOverflow. A single scheduled thread drains up to
 * SwapSize messages per pass into a reused buffer and writes each one to the server. shutdown
 * stops the scheduler and drains what remains on the caller's thread.
 */
package com.lorralio.log.client.log.impl;

import com.lorralio.log.client.LogClient;
import com.lorralio.log.client.faulttolerance.FaultTolerance;
import com.lorralio.log.client.log.LogMode;
import com.lorralio.log.common.LogMessage.LogMsg;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 日志异步发送
 *
 */
public class AsynLog extends LogMode{
	
	private final static Logger LOG = LoggerFactory.getLogger(AsynLog.class);
	/**
	 * Default queue capacity in messages. When the queue is full, new messages go to
	 * memoryOverflow instead of blocking the caller.
	 */
	public final static int CAPACITY_DEFAULT = 3000000;
	public final static int DELAY_DEFAULT = 5;//ms
	/**
	 * Upper bound on messages moved out of the queue per drain pass.
	 */
	private final static int SwapSize = 10000;
	private final LinkedBlockingQueue<LogMsg> msgQueue;
	/**
	 * Reused buffer, cleared before every drain; dumpAndSend is synchronized, so a drain in
	 * shutdown waits for a scheduled one still running.
	 */
	private final ArrayList<LogMsg> LogSwap = new ArrayList<LogMsg>(SwapSize);
	private final ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
	
	public AsynLog(LogClient logClient, FaultTolerance faultTolerance) {
		this(logClient,faultTolerance,CAPACITY_DEFAULT,DELAY_DEFAULT);
	}
	
	public AsynLog(LogClient logClient, FaultTolerance faultTolerance,int capacity,long delay) {
		super(logClient, faultTolerance);
		msgQueue = new LinkedBlockingQueue<LogMsg>(capacity);
		// Scheduling starts in the constructor: the first drain runs after 100 ms, then each later
		// one runs delay ms after the previous pass ends.
		service.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				int dumpAndSend = dumpAndSend();
				LOG.debug("AsynLog.dumpAndSend:"+dumpAndSend);
			}
		},100, delay, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * 将日志队列中的日志发送到日志服务器
	 * @return 本次发送的记录数
	 */
	private synchronized int dumpAndSend(){
		LogSwap.clear();
		int drainTo = msgQueue.drainTo(LogSwap,SwapSize);
		if(drainTo > 0){
			for(LogMsg logMsg : LogSwap)this.send2Server(logMsg);
		}
		return drainTo;
	}
	
	@Override
	public void log(LogMsg logMsg) {
		// offer never blocks. It returns false when the queue is at capacity.
		if(!msgQueue.offer(logMsg)){
			faultTolerance.memoryOverflow(logMsg);
		}
	}

	@Override
	public void shutdown() {
		service.shutdown();
		int size = msgQueue.size();
		// Computes the ceiling of size/SwapSize. For example, 25000 queued messages give two full
		// passes plus one for the remaining 5000, so three passes.
		int loop = size%SwapSize==0?size/SwapSize:size/SwapSize+1;
		for(int i=0;i<loop;i++){
			int dumpAndSend = dumpAndSend();
			LOG.debug("AsynLog.shutdown.dumpAndSend:"+dumpAndSend);
		}
	}
}
