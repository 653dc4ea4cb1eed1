/*
 * Stores one active-message record in the in-memory database through three calls, each opening its
 * own CloudMemoryDatabase connection and releasing it with closeQuietly in a finally block.
 * Replacing the record takes clearTable followed by insertActiveMessage. The read copies the
 * times, hmac, dur, active and ts columns onto a new ActiveMessage. An SQLException never escapes:
 * it is logged and ends in a null, false or plain return.
 */
package powerpanel.business.cloud.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import powerpanel.business.cloud.database.CloudMemoryDatabase;
import powerpanel.business.cloud.database.SqlResults;
import powerpanel.business.cloud.device.AppLog;
import powerpanel.business.cloud.database.model.ActiveMessage;

/**
 * Uses emq_active_message as a single-record table on CloudMemoryDatabase. Reads take the row with the
 * lowest id, so a new row is only seen after clearTable.
 */
public class ActiveMessageDao {
	
	/**
	 * Returns null in three cases: no connection, no row, or a failed query.
	 */
	public ActiveMessage getActiveMessage(){
		ActiveMessage activeMessage = null;
		String sql = "";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = CloudMemoryDatabase.openConnection();
			if (conn == null) {
				return null;
			}
			sql = "SELECT * FROM emq_active_message ORDER BY id LIMIT 1";
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			
			if(rs.next()) {
			    activeMessage = new ActiveMessage();
			    activeMessage.setTimes(rs.getInt("times"));
			    // hmac goes through SqlResults.getNullableString, while the int, boolean and long
			    // getters give 0 or false for SQL NULL.
			    activeMessage.setHmac(SqlResults.getNullableString(rs,"hmac"));
			    activeMessage.setDur(rs.getInt("dur"));
			    activeMessage.setActive(rs.getBoolean("active"));
			    activeMessage.setTs(rs.getLong("ts"));
			}	
		} catch (SQLException e) {
			AppLog.logInfo("getActiveMessage sql: " + sql + "failed: " + e.getMessage());
		} finally {
			// Reached on every exit of the try, including the early return, so some of the three
			// arguments can still be null here.
			CloudMemoryDatabase.closeQuietly(rs, stmt, conn);
		}
		
		return activeMessage;
	}
	
	public void clearTable(){
		String sql = "";
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = CloudMemoryDatabase.openConnection();
			if (conn == null) {
				return;
			}
			// Removes all rows, so getActiveMessage returns null until the next insert.
			sql = "TRUNCATE TABLE emq_active_message;";
			stmt = conn.prepareStatement(sql);
			stmt.executeUpdate();
			
		} catch (SQLException e) {
			AppLog.logInfo("clearActiveMessage sql: " + sql + "failed: " + e.getMessage());
		} finally {
			CloudMemoryDatabase.closeQuietly(null, stmt, conn);
		}
	}
	
	/**
	 * True only for a nonzero update count. res starts at 0, so a missing connection or an
	 * SQLException yields false.
	 */
	public boolean insertActiveMessage(ActiveMessage activeMessage) {
		
		PreparedStatement ps = null;
		Connection conn = null;
		int res = 0;
		try {
			conn = CloudMemoryDatabase.openConnection();
			if (conn == null) {
				return false;
			}
			String sql = "INSERT INTO emq_active_message (TIMES, HMAC, DUR, ACTIVE, TS) VALUES(?,?,?,?,?)";

			ps = conn.prepareStatement(sql);
			// Parameter indexes must follow the column order TIMES, HMAC, DUR, ACTIVE, TS in the
			// statement above.
			ps.setObject(1, activeMessage.getTimes());
			ps.setObject(2, activeMessage.getHmac());
			ps.setObject(3, activeMessage.getDur());
			ps.setObject(4, activeMessage.getActive());
			ps.setObject(5, activeMessage.getTs());

			AppLog.log(AppLog.LEVEL_DETAIL,
					"insertActiveMessage sql");
			res = ps.executeUpdate();
			AppLog.log(AppLog.LEVEL_DETAIL, "insertActiveMessage res");
		} catch (SQLException ex) {
			AppLog.log(AppLog.LEVEL_SEVERE,
					"insertActiveMessage failed: " + ex.getMessage());
		} finally {
			CloudMemoryDatabase.closeQuietly(null, ps, conn);
		}

		return res != 0;
	}
}
