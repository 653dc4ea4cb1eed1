/*
 * Reads, empties and fills one test-message row in the in-memory database, converting between the
 * b_test, usn, hmac, dtime, from and ts columns and a BatteryTestMessage. Each method takes a
 * fresh CloudMemoryDatabase connection and passes it to closeQuietly in finally, so calls share
 * only the table itself. Reads see only the first row by id. Errors are logged and reported as
 * null, false or nothing.
 */
package powerpanel.business.cloud.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import powerpanel.business.cloud.database.CloudMemoryDatabase;
import powerpanel.business.cloud.database.SqlResults;
import powerpanel.business.cloud.device.AppLog;
import powerpanel.business.cloud.database.model.BatteryTestMessage;

/**
 * Single-record table on CloudMemoryDatabase. Reads take the lowest id, so a new row is seen only after
 * clearTable.
 */
public class BatteryTestMessageDao {

	/**
	 * Returns null for no connection, an empty table or a failed query; NULL int and long columns
	 * become 0.
	 */
	public BatteryTestMessage getBatteryTestMessage(){
		BatteryTestMessage bTM = null;
		String sql = "";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = CloudMemoryDatabase.openConnection();
			if (conn == null) {
				return null;
			}
			sql = "SELECT * FROM emq_battey_test_message ORDER BY id LIMIT 1";
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			if(rs.next()) {
			    bTM = new BatteryTestMessage();
			    bTM.setB_test(rs.getInt("b_test"));
			    bTM.setUsn(SqlResults.getNullableString(rs,"usn"));
			    bTM.setHmac(SqlResults.getNullableString(rs,"hmac"));
			    bTM.setDtime(rs.getInt("dtime"));
			    bTM.setFrom(rs.getInt("from"));
			    bTM.setTs(rs.getLong("ts"));
			}	
		} catch (SQLException e) {
			AppLog.logInfo("getBatteryTestMessage sql failed: " + e.getMessage());
		} finally {
			CloudMemoryDatabase.closeQuietly(rs, stmt, conn);
		}
		return bTM;
	}
	
	/**
	 * If openConnection returns null, the table is left as it is and the caller gets no signal.
	 */
	public void clearTable() {
		String sql = "";
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = CloudMemoryDatabase.openConnection();	
			if (conn == null) {
				return;
			}
			sql = "TRUNCATE TABLE emq_battey_test_message;";
			stmt = conn.prepareStatement(sql);
			stmt.executeUpdate();
		} catch (SQLException e) {
			AppLog.logInfo("clearBatteryTestMessage sql: " + sql + "failed: " + e.getMessage());
		} finally {
			CloudMemoryDatabase.closeQuietly(null, stmt, conn);
		}
	}
	
	/**
	 * res starts at 0, so a missing connection or an SQLException returns false; otherwise the
	 * result is true for a nonzero count.
	 */
	public boolean insertBatteryTestMessage(BatteryTestMessage bTM) {
		PreparedStatement ps = null;
		Connection conn = null;
		int res = 0;
		try {
			conn = CloudMemoryDatabase.openConnection();
			if (conn == null) {
				return false;
			}
			// The column order B_TEST, USN, HMAC, DTIME, FROM, TS fixes the parameter indexes 1 to
			// 6 set below.
			String sql = "INSERT INTO emq_battey_test_message " + 
						"(B_TEST, USN, HMAC, DTIME, FROM, TS) " +
						"VALUES(?,?,?,?,?,?);";

			ps = conn.prepareStatement(sql);
			ps.setObject(1, bTM.getB_test());
			ps.setObject(2, bTM.getUsn());
			ps.setObject(3, bTM.getHmac());
			ps.setObject(4, bTM.getDtime());
			ps.setObject(5, bTM.getFrom());
			ps.setObject(6, bTM.getTs());

			AppLog.log(AppLog.LEVEL_DETAIL,
					"insertBatteryTestMessage sql: " + ps.toString());
			res = ps.executeUpdate();
			AppLog.log(AppLog.LEVEL_DETAIL, "insertBatteryTestMessage res: " + res);
		} catch (SQLException ex) {
			AppLog.log(AppLog.LEVEL_SEVERE,
					"insertBatteryTestMessage failed: " + ex.getMessage());
		} finally {
			CloudMemoryDatabase.closeQuietly(null, ps, conn);
		}

		return res != 0;
	}
}
