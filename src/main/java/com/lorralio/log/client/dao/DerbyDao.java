/*
 * Stores LogMsg records in a LOGMSG table of an embedded Derby database through a commons-dbutils
 * QueryRunner over an EmbeddedDataSource. The constructor names the database, marks it to be
 * created if absent, and creates the table, ignoring the error when the table already exists. Each
 * query method catches its own exceptions, prints them, and returns a fallback (false, 0, null or
 * -1) instead of throwing. Rows read back become LogMsg through LogMsgListHandler. delete removes
 * rows by an inclusive range of identity IDs.
 */
package com.lorralio.log.client.dao;

import com.google.common.base.Stopwatch;
import com.lorralio.log.common.LogMessage;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.derby.jdbc.EmbeddedDataSource;
import org.apache.derby.jdbc.EmbeddedDataSource40;
import org.apache.derby.shared.common.error.ExceptionSeverity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DerbyDao {

	private static final Logger LOG = LoggerFactory.getLogger(DerbyDao.class);

	private final EmbeddedDataSource embeddedDataSource;

	private final QueryRunner queryRunner;

	private final ResultSetHandler<List<LogMessage.LogMsg>> logMsgListHandler = new LogMsgListHandler();

	/**
	 * ID is generated by Derby from 1 upward; a thread name over 128, a logger over 64 or a
	 * message over 1024 characters makes insert fail and return false.
	 */
	private static final String CreateSQL =
			"CREATE TABLE LOGMSG (ID BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1,INCREMENT BY 1), "
					+ "TIME BIGINT NOT NULL, LEVEL INT NOT NULL, THREAD VARCHAR(128) NOT NULL, "
					+ "LOGGER VARCHAR(64) NOT NULL, MSG VARCHAR(1024) NOT NULL)";

	private static final String InsertSQL =
			"INSERT INTO LOGMSG(TIME,LEVEL,THREAD,LOGGER,MSG) VALUES(?,?,?,?,?)";

	private static final String GetCountSQL =
			"SELECT COUNT(*) FROM LOGMSG";

	/**
	 * { LIMIT ? } is the JDBC escape for a row limit; with no ORDER BY, which rows come back first
	 * is not guaranteed.
	 */
	private static final String GetsSQL =
			"SELECT ID,TIME,LEVEL,THREAD,LOGGER,MSG FROM LOGMSG { LIMIT ? }";

	private static final String GetAllSQL =
			"SELECT ID,TIME,LEVEL,THREAD,LOGGER,MSG FROM LOGMSG";

	/**
	 * BETWEEN includes both bounds, so delete(3, 5) removes IDs 3, 4 and 5.
	 */
	private static final String DeleteSQL =
			"DELETE FROM LOGMSG WHERE ID BETWEEN ? AND ?";

	private static final String TruncateSQL =
			"TRUNCATE TABLE LOGMSG";

	public DerbyDao(String dbName) throws Exception {
		embeddedDataSource = new EmbeddedDataSource40();
		embeddedDataSource.setDatabaseName(dbName);
		queryRunner = new QueryRunner(embeddedDataSource);
		init();
	}

	private void init() throws Exception {
		bootingDB();
		createTableIfNotExists();
	}

	/**
	 * Only sets a property; the database is created by the next connection, which
	 * createTableIfNotExists opens, so this must run first.
	 */
	private void bootingDB() throws Exception {
		embeddedDataSource.setCreateDatabase("create");
	}

	/**
	 * Only sets a property; the shutdown happens on the next connection the data source opens.
	 */
	public void shutdownDB() throws Exception {
		embeddedDataSource.setShutdownDatabase("shutdown");
	}

	private boolean createTableIfNotExists() {
		try {
			queryRunner.update(CreateSQL);
		} catch (SQLException e) {
			// transaction-severity errors, such as an already existing table, are ignored
			if (e.getErrorCode() != ExceptionSeverity.TRANSACTION_SEVERITY) {
				errorPrint(e);
				return false;
			}
		}
		// Also true when the table already existed.
		return true;
	}

	public boolean insert(LogMessage.LogMsg logMsg) {
		try {
			// The level is stored as its protobuf enum number, which LogMsgBeanProcessor turns
			// back into a Level.
			queryRunner.update(InsertSQL, logMsg.getTime(), logMsg.getLevel().getNumber(),
					logMsg.getThread(), logMsg.getLogger(), logMsg.getMsg());
			return true;
		} catch (Exception e) {
			errorPrint(e);
			return false;
		}
	}

	public int getCount() {
		try {
			// ScalarHandler returns the first column of the first row; the 0 returned on error
			// looks the same as an empty table.
			return queryRunner.query(GetCountSQL, new ScalarHandler<Integer>());
		} catch (Exception e) {
			errorPrint(e);
			return 0;
		}
	}

	public List<LogMessage.LogMsg> gets(long count) {
		try {
			// Returns at most count rows, an empty list when the table is empty, and null on
			// error.
			return queryRunner.query(GetsSQL, logMsgListHandler, count);
		} catch (Exception e) {
			errorPrint(e);
			return null;
		}
	}

	public List<LogMessage.LogMsg> getAll() {
		try {
			return queryRunner.query(GetAllSQL, logMsgListHandler);
		} catch (Exception e) {
			errorPrint(e);
			return null;
		}
	}

	public int delete(long start, long end) {
		try {
			// Returns the number of rows removed, 0 when none match, and -1 on error.
			return queryRunner.update(DeleteSQL, start, end);
		} catch (Exception e) {
			errorPrint(e);
			return -1;
		}
	}

	public int truncate() {
		try {
			return queryRunner.update(TruncateSQL);
		} catch (Exception e) {
			errorPrint(e);
			return -1;
		}
	}

	private static void errorPrint(Throwable e) {
		if (e instanceof SQLException)
			SQLExceptionPrint((SQLException) e);
		else {
			println("A non-SQL error occurred.");
			e.printStackTrace();
		}
	}

	private void errorPrintAndExit(Throwable e) {
		if (e instanceof SQLException)
			SQLExceptionPrint((SQLException) e);
		else {
			println("A non-SQL error occurred.");
			e.printStackTrace();
		}
		System.exit(1);
	}

	/**
	 * Walks the chain linked through getNextException, printing and logging each exception in
	 * turn.
	 */
	private static void SQLExceptionPrint(SQLException sqle) {
		while (sqle != null) {
			println("\n---SQLException Caught---\n");
			println("SQLState: " + (sqle.getSQLState()));
			println("Severity: " + (sqle.getErrorCode()));
			println("Message: " + (sqle.getMessage()));
			sqle.printStackTrace();
			LOG.error("SQLExceptionPrint", sqle);
			sqle = sqle.getNextException();
		}
	}

	private static void println(String text) {
		System.out.println(text);
		LOG.info(text);
	}


	/**
	 * Benchmark that empties the table, inserts the same record 100,000 times, and prints the
	 * count, elapsed time and average nanoseconds per insert after every 10,000 inserts and at the
	 * end.
	 */
	public static void main(String[] args) throws Exception {
		String dbName = "/derby/infolog";
		DerbyDao derbyDao = new DerbyDao(dbName);

		LogMessage.LogMsg logMsg = LogMessage.LogMsg.newBuilder()
				.setTime(System.currentTimeMillis())
				.setLevel(LogMessage.Level.INFO_INT)
				.setLogger("xunlei_log")
				.setThread(Thread.currentThread().getName())
				.setMsg("1.3|sampleuser00001     |示例用户|1|求软妹子啊！！求软妹子啊！！求软妹子啊！！求软妹子啊求软妹子|4016|大喇叭|2012-07-15 03:38:22")
				.build();

		derbyDao.truncate();
		Stopwatch stopwatch = new Stopwatch();
		stopwatch.reset().start();
		int count = 100000;
		System.out.printf("%-10s %-10s %-10s\n", "计数", "耗时", "单条耗时/ns");
		for (int i = 1; i <= count; ++i) {
			derbyDao.insert(logMsg);
			if (i % 10000 == 0) {
				// The average is total elapsed nanoseconds over inserts so far: 2,000,000,000 ns
				// after 10,000 inserts prints 200000.
				System.out.printf("%-10d %-10s %-10d\n", i, stopwatch, stopwatch.elapsedTime(TimeUnit.NANOSECONDS) / i);
			}
		}
		System.out.printf("%-10d%-10s%-10d\n", count, stopwatch, stopwatch.elapsedTime(TimeUnit.NANOSECONDS) / count);

	}
}
