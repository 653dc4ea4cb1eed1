/*
 * Reads, clears and inserts one message row in the in-memory database, mapping its cmd, usn, brd,
 * from, hmac, ts and update_ts columns to a BatteryReplacementDateMessage. Each call opens its own
 * CloudMemoryDatabase connection and closes it with closeQuietly in finally, so no state is kept
 * between calls. Reads return only the first row by id, so replacing the record takes clearTable
 * followed by insert. An SQLException becomes a log line and a null, false or early return.
 */
package powerpanel.business.cloud.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import powerpanel.business.cloud.database.CloudMemoryDatabase;
import powerpanel.business.cloud.database.SqlResults;
import powerpanel.business.cloud.device.AppLog;
import powerpanel.business.cloud.database.model.BatteryReplacementDateMessage;

/**
 * Single-record table on CloudMemoryDatabase. The table name is spelled the same in all three
 * statements, so keep them in sync.
 */
public class BatteryReplacementDateMessageDao {
	
	/**
	 * Null covers a missing connection, an empty table and an SQLException. The failure log here
	 * carries only the exception message, not the SQL text.
	 */
	public BatteryReplacementDateMessage getBatteryReplacementDateMessage(){
		BatteryReplacementDateMessage bRDM = null;
		String sql = "";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = CloudMemoryDatabase.openConnection();
			if (conn == null) {
				return null;
			}
			sql = "SELECT * FROM emq_battey_replacement_date_message ORDER BY id LIMIT 1";
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			if(rs.next()) {
			    bRDM = new BatteryReplacementDateMessage();
			    bRDM.setCmd((rs.getInt("cmd")));
			    // usn and hmac can come back null; the int and long columns read as 0 when they
			    // hold SQL NULL.
			    bRDM.setUsn(SqlResults.getNullableString(rs,"usn"));
			    bRDM.setBrd(rs.getLong("brd"));
			    bRDM.setFrom(rs.getInt("from"));
			    bRDM.setHmac(SqlResults.getNullableString(rs,"hmac"));
			    bRDM.setTs(rs.getLong("ts"));
			    bRDM.setUpdate_ts(rs.getLong("update_ts"));
			}	
		} catch (SQLException e) {
			AppLog.logInfo("getBatteryReplacementDateMessage sql: " + e.getMessage());
		} finally {
			CloudMemoryDatabase.closeQuietly(rs, stmt, conn);
		}
		
		return bRDM;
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
			sql = "TRUNCATE TABLE emq_battey_replacement_date_message;";
			stmt = conn.prepareStatement(sql);
			stmt.executeUpdate();
			
		} catch (SQLException e) {
			AppLog.logInfo("clearBatteryReplacementDateMessage sql: " + sql + "failed: " + e.getMessage());
		} finally {
			CloudMemoryDatabase.closeQuietly(null, stmt, conn);
		}
	}
	
	/**
	 * Binds seven parameters in the order of the column list. The result is true only when
	 * executeUpdate returns a nonzero count.
	 */
	public boolean insertBatteryReplacementDateMessage(BatteryReplacementDateMessage bRDM) {
		
		PreparedStatement ps = null;
		Connection conn = null;
		int res = 0;
		try {
			conn = CloudMemoryDatabase.openConnection();
			if (conn == null) {
				return false;
			}
			String sql = "INSERT INTO emq_battey_replacement_date_message " +
						"(CMD, USN, BRD, FROM, HMAC, TS, UPDATE_TS) " +
						"VALUES(?,?,?,?,?,?,?);";

			ps = conn.prepareStatement(sql);
			ps.setObject(1, bRDM.getCmd());
			ps.setObject(2, bRDM.getUsn());
			ps.setObject(3, bRDM.getBrd());
			ps.setObject(4, bRDM.getFrom());
			ps.setObject(5, bRDM.getHmac());
			ps.setObject(6, bRDM.getTs());
			ps.setObject(7, bRDM.getUpdate_ts());
			
			// ps.toString() is evaluated before AppLog.log is entered, so the message string is
			// built whatever the log level.
			AppLog.log(AppLog.LEVEL_DETAIL,
					"insertBatteryReplacementDateMessage sql: " + ps.toString());
			res = ps.executeUpdate();
			AppLog.log(AppLog.LEVEL_DETAIL, "insertBatteryReplacementDateMessage res: " + res);
		} catch (SQLException ex) {
			AppLog.log(AppLog.LEVEL_SEVERE,
					"insertBatteryReplacementDateMessage failed: " + ex.getMessage());
		} finally {
			CloudMemoryDatabase.closeQuietly(null, ps, conn);
		}

		return res != 0;
	}
}
