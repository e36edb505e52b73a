/*
 * Stores failed or overflowed log messages in a Derby table through DerbyDao and replays them
 * later. sendFail and memoryOverflow insert rows. After startRecover, one scheduler thread
 * repeatedly calls recover, which fetches a batch with gets(recoverPer) and deletes that id range.
 * The batch is then handed to the LogMode to resend, but only while the client channel is open.
 * trimDerby shares the object lock with the inserts.
 */
package com.lorralio.log.client.faulttolerance.impl;

import com.lorralio.log.client.LogClient;
import com.lorralio.log.client.dao.DerbyDao;
import com.lorralio.log.client.faulttolerance.FaultTolerance;
import com.lorralio.log.client.log.LogMode;
import com.lorralio.log.common.LogMessage.LogMsg;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 基于Derby的日志容错
 *
 */
public class FaultToleranceByDerby implements FaultTolerance{
	private final static Logger LOG = LoggerFactory.getLogger(FaultToleranceByDerby.class);
	/**
	 * Default wait in milliseconds between the end of one recovery run and the start of the next.
	 */
	public final static long RecoverDelay = 60*1000L;//1min
	/**
	 * Default value passed to derbyDao.gets on each recovery run.
	 */
	public final static long RevocerPer = 10*1000L;
	private final ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
	private final long recoverDelay;
	private final long recoverPer;
	private final DerbyDao derbyDao;

	public FaultToleranceByDerby(String dbName) throws Exception{
		this(dbName,RecoverDelay,RevocerPer);
	}
	
	public FaultToleranceByDerby(String dbName,long recoverDelay,long recoverPer)throws Exception{
		this.recoverDelay = recoverDelay;
		this.recoverPer = recoverPer;
		derbyDao = new DerbyDao(dbName);
		// Runs once at construction, so a table left empty by an earlier use is truncated before
		// any insert.
		trimDerby();
	}

	@Override
	public synchronized void sendFail(LogMsg logMsg) {
		derbyDao.insert(logMsg);
	}

	@Override
	public synchronized void memoryOverflow(LogMsg logMsg) {
		derbyDao.insert(logMsg);
	}

	@Override
	public List<LogMsg> recover() {
		List<LogMsg> gets = derbyDao.gets(recoverPer);
		if (!gets.isEmpty()) {
			// The delete is bounded by the first and last ids of the fetched list. The rows leave
			// the table before logMode.log resends them.
			derbyDao.delete(gets.get(0).getId(), gets.get(gets.size()-1).getId());
		}
		return gets;
	}

	@Override
	public boolean supportRecover() {
		return true;
	}

	@Override
	public void stopRecover() {
		// Lets a running recovery pass finish but starts no new ones. A shut-down executor rejects
		// new schedules, so calling startRecover afterwards throws.
		service.shutdown();
	}
	
	@Override
	public void startRecover(final LogClient logClient,final LogMode logMode) {
		// First run after 100 ms, then recoverDelay ms after each run ends. The single-thread
		// executor never overlaps runs.
		service.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				// While the channel is closed the run does nothing, and stored rows wait for a
				// later run.
				if (logClient.getLogClientChannel().isOpen()) {
					List<LogMsg> recover = recover();
					// Also called with an empty list, in which case LogMode.log loops over
					// nothing.
					logMode.log(recover);
					if (!recover.isEmpty()) {
						LOG.info(String.format("FaultToleranceByDerby.startRecover:%d\t%d\t%d",recover.size(),recover.get(0).getId(),recover.get(recover.size()-1).getId()));
					}
				}
			}
		}, 100, recoverDelay, TimeUnit.MILLISECONDS);
		trimDerby();
	}
	
	public synchronized void trimDerby(){
		// Truncates only when the table is already empty; synchronized with sendFail and
		// memoryOverflow, so no row is inserted between the count and the truncate.
		if(derbyDao.getCount()==0)derbyDao.truncate();
	}

	public ScheduledExecutorService getService() {
		return service;
	}

	public long getRecoverDelay() {
		return recoverDelay;
	}

	public long getRecoverPer() {
		return recoverPer;
	}

	public DerbyDao getDerbyDao() {
		return derbyDao;
	}

}
