/*
 * Exercises DerbyDao on the table named "dao-test", truncated before each test. The tests cover
 * insert, count, reading some or all rows, deleting by an id range and rejecting a value too long
 * for its column. They also check that rows stay when a second DerbyDao opens the same name.
 */
package com.lorralio.log.client.dao;

import com.lorralio.log.common.LogMessage;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import static com.lorralio.log.client.TestServer.logMsg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class DerbyDaoTest {

	private DerbyDao derbyDao;

	@Before
	public void openEmpty() throws Exception {
		derbyDao = new DerbyDao("dao-test");
		derbyDao.truncate();
	}

	@Test
	public void insertReadDeleteAndTruncate() {
		LogMessage.LogMsg first = logMsg(1L, LogMessage.Level.TRACE_INT, "dao", "一");
		derbyDao.insert(first);
		derbyDao.insert(logMsg(2L, LogMessage.Level.ERROR_INT, "dao", "two"));
		derbyDao.insert(logMsg(3L, LogMessage.Level.DEBUG_INT, "dao", "three"));
		assertEquals(3, derbyDao.getCount());
		assertEquals(2, derbyDao.gets(2).size());

		List<LogMessage.LogMsg> all = derbyDao.getAll();
		assertEquals(3, all.size());
		long firstId = all.get(0).getId();
		assertEquals(first.toBuilder().setId(firstId).build(), all.get(0));
		// Ids follow insert order one apart, and getAll returns rows in that order, so the third
		// row's id is the first plus 2.
		assertEquals(firstId + 2, all.get(2).getId());

		// Both bounds count: deleting firstId through firstId + 1 removes two rows and leaves only
		// "three".
		assertEquals(2, derbyDao.delete(firstId, firstId + 1));
		assertEquals("three", derbyDao.getAll().get(0).getMsg());
		derbyDao.truncate();
		assertEquals(0, derbyDao.getCount());
	}

	@Test
	public void valueLongerThanItsColumnIsNotInserted() {
		StringBuilder logger = new StringBuilder();
		// Appends 7 characters at a time until the length passes 64: 63 is still too short, so the
		// name ends at 70. The insert must return false and store no row.
		while (logger.length() <= 64) {
			logger.append("logger.");
		}
		assertFalse(derbyDao.insert(logMsg(1L, LogMessage.Level.INFO_INT, logger.toString(), "too long")));
		assertEquals(0, derbyDao.getCount());
	}

	@Test
	public void reopeningKeepsTheRows() throws Exception {
		derbyDao.insert(logMsg(1L, LogMessage.Level.INFO_INT, "dao", "kept"));
		// A second DerbyDao on the same name sees the row, so opening does not clear the table.
		assertEquals(1, new DerbyDao("dao-test").getCount());
	}
}
