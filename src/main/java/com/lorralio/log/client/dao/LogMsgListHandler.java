/*
 * Lets QueryRunner turn a whole result set into a list of LogMsg by delegating to one
 * LogMsgBeanProcessor, which has no fields, so one handler can serve every query.
 */
package com.lorralio.log.client.dao;

import com.lorralio.log.common.LogMessage;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.dbutils.ResultSetHandler;

public class LogMsgListHandler implements ResultSetHandler<List<LogMessage.LogMsg>> {

	private final LogMsgBeanProcessor convert = new LogMsgBeanProcessor();

	@Override
	public List<LogMessage.LogMsg> handle(ResultSet rs) throws SQLException {
		return convert.toBeanList(rs);
	}
}
