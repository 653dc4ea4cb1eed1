/*
 * Maps one row of battery_replacement_date_information to and from a
 * BatteryReplacementDateInformation holding three battery_replacement_date fields and
 * battery_life_month. Each method gets its own connection from CloudDatabase.getConnection and
 * hands it to CloudDatabase.closeAll in finally, so the methods share nothing but the table.
 * Storing a new value takes clearTable first, then insertBatteryReplacementDateInformation.
 * Failures are logged and turn into null, false or a silent return instead of an exception.
 */
package powerpanel.business.cloud.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import powerpanel.business.cloud.database.CloudDatabase;
import powerpanel.business.cloud.device.AppLog;
import powerpanel.business.cloud.database.model.BatteryReplacementDateInformation;

/**
 * Single-record table kept on CloudDatabase, not CloudMemoryDatabase. Reads return the lowest id, so a
 * newly inserted row replaces the old one only after clearTable.
 */
public class BatteryReplacementDateInformationDao {

	/**
	 * Null means no connection, an empty table or a failed query. A row with SQL NULL columns
	 * still yields an object, with 0 in those fields, because getLong and getInt return 0 for
	 * NULL.
	 */
	public BatteryReplacementDateInformation getBatteryReplacementDateInformation() {
		BatteryReplacementDateInformation information = null;
		String sql = "";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = CloudDatabase.getConnection();
			if (conn == null) {
				return null;
			}
			sql = "SELECT * FROM battery_replacement_date_information ORDER BY id LIMIT 1";
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			
			if(rs.next()) {
				information = new BatteryReplacementDateInformation();
				information.setBatteryReplacementDate(rs.getLong("battery_replacement_date"));
				information.setBatteryReplacementDateFrom(rs.getInt("battery_replacement_date_from"));
				information.setBatteryReplacementDateUpdateTime(rs.getLong("battery_replacement_date_update_time"));
				information.setBatteryLifeMonth(rs.getInt("battery_life_month"));
			}	
		} catch (SQLException e) {
			AppLog.logInfo("getBatteryReplacementDateInformation sql: " + sql + "failed: " + e.getMessage());
		} finally {
			// rs and stmt stay null when the connection was missing or prepareStatement failed, so
			// closeAll can receive nulls here.
			CloudDatabase.closeAll(rs, stmt, conn);
		}
		
		return information;
	}
	
	public void clearTable() {
		String sql = "";
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = CloudDatabase.getConnection();
			if (conn == null) {
				return;
			}
			// Empties the whole table. If there is no connection, nothing changes and the caller
			// is not told.
			sql = "TRUNCATE TABLE battery_replacement_date_information;";
			stmt = conn.prepareStatement(sql);
			stmt.executeUpdate();
			
		} catch (SQLException e) {
			AppLog.logInfo("clearBatteryReplacementDateInformation sql: " + sql + "failed: " + e.getMessage());
		} finally {
			CloudDatabase.closeAll(null, stmt, conn);
		}
	}
	
	/**
	 * Returns true only for a nonzero update count. A null argument throws NullPointerException at
	 * the first getter; the SQLException catch does not handle it, but finally still runs.
	 */
	public boolean insertBatteryReplacementDateInformation(BatteryReplacementDateInformation information) {
		PreparedStatement ps = null;
		Connection conn = null;
		int res = 0;
		try {
			conn = CloudDatabase.getConnection();
			if (conn == null) {
				return false;
			}
			// The order of this column list fixes the parameter indexes 1 to 4 bound below.
			String sql = "INSERT INTO battery_replacement_date_information " +
						"(BATTERY_REPLACEMENT_DATE, "
						+ "BATTERY_REPLACEMENT_DATE_FROM, "
						+ "BATTERY_REPLACEMENT_DATE_UPDATE_TIME, "
						+ "BATTERY_LIFE_MONTH) " +
						"VALUES(?,?,?,?);";

			ps = conn.prepareStatement(sql);
			ps.setObject(1, information.getBatteryReplacementDate());
			ps.setObject(2, information.getBatteryReplacementDateFrom());
			ps.setObject(3, information.getBatteryReplacementDateUpdateTime());
			ps.setObject(4, information.getBatteryLifeMonth());

			AppLog.log(AppLog.LEVEL_DETAIL,
					"insertBatteryReplacementDateInformation sql");
			res = ps.executeUpdate();
			AppLog.log(AppLog.LEVEL_DETAIL, "insertBatteryReplacementDateInformation res");
		} catch (SQLException ex) {
			AppLog.log(AppLog.LEVEL_SEVERE,
					"insertBatteryReplacementDateInformation failed: " + ex.getMessage());
		} finally {
			CloudDatabase.closeAll(null, ps, conn);
		}

		return res != 0;
	}
}
