/*
 * Converts rows of the LOGMSG table into LogMsg protobuf messages, reading each column by name.
 * toBean converts only the current row, while toBeanList advances the cursor through every
 * remaining row and returns an empty list when there is none.
 */
package com.lorralio.log.client.dao;

import com.lorralio.log.common.LogMessage;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LogMsgBeanProcessor {

	private LogMessage.LogMsg createBean(ResultSet rs) throws SQLException {
		return LogMessage.LogMsg.newBuilder()
				.setId(rs.getLong("ID"))
				.setTime(rs.getLong("TIME"))
				.setLevel(LogMessage.Level.valueOf(rs.getInt("LEVEL")))
				.setThread(rs.getString("THREAD"))
				.setLogger(rs.getString("LOGGER"))
				.setMsg(rs.getString("MSG"))
				.build();
	}

	public LogMessage.LogMsg toBean(ResultSet rs) throws SQLException {
		return this.createBean(rs);
	}

	public List<LogMessage.LogMsg> toBeanList(ResultSet rs) throws SQLException {
		List<LogMessage.LogMsg> results = new ArrayList<LogMessage.LogMsg>();

		while (rs.next()) {
			results.add(this.createBean(rs));
		}

		return results;
	}
}
