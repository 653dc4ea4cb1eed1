/*
 * Stores the user-defined device name as a row of cloud_device_information in CloudDatabase.
 * getCloudDeviceInfo reads the lowest-id row into a CloudDeviceInfo, clearTable truncates the
 * table, and insertCloudDeviceInformation adds a row. Because reads see only that first row, a new
 * name shows up only if the table is cleared first. Each method opens and closes its own
 * connection and reports failure only through the log and a null, false or silent return.
 */
package powerpanel.business.cloud.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import powerpanel.business.cloud.database.CloudDatabase;
import powerpanel.business.cloud.database.SqlResults;
import powerpanel.business.cloud.device.AppLog;
import powerpanel.business.cloud.database.model.CloudDeviceInfo;

public class CloudDeviceInfoDao {
	
	/**
	 * Null means no connection, no row or an error. A returned object can still hold a null device
	 * name, read via SqlResults.getNullableString.
	 */
	public CloudDeviceInfo getCloudDeviceInfo(){
		CloudDeviceInfo cDI = null;	
		String sql = "";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = CloudDatabase.getConnection();
			if (conn == null) {
				return null;
			}
			sql = "SELECT * FROM cloud_device_information ORDER BY id LIMIT 1";
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();	
			if(rs.next()) 
			{
				cDI = new CloudDeviceInfo();
				cDI.setDeviceName(SqlResults.getNullableString(rs, "user_define_device_name"));
			}	
		} catch (SQLException e) {
			AppLog.logInfo("getCloudDeviceInfo sql failed: " + e.getMessage());
		} finally {
			CloudDatabase.closeAll(rs, stmt, conn);
		}
		return cDI;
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
			sql = "TRUNCATE TABLE cloud_device_information;";
			stmt = conn.prepareStatement(sql);
			stmt.executeUpdate();
		} catch (SQLException e) {
			AppLog.logInfo("clearCloudDeviceInfo sql: " + sql + "failed: " + e.getMessage());
		} finally {
			CloudDatabase.closeAll(null, stmt, conn);
		}
	}
	
	public boolean insertCloudDeviceInformation(CloudDeviceInfo cDI) {
		PreparedStatement ps = null;
		Connection conn = null;
		int res = 0;
		try {
			conn = CloudDatabase.getConnection();
			if (conn == null) {
				return false;
			}

			String sql = "INSERT INTO CLOUD_DEVICE_INFORMATION "
					+ "(USER_DEFINE_DEVICE_NAME) "
					+ "VALUES(?);";

			ps = conn.prepareStatement(sql);
			// A null cDI throws NullPointerException here, outside the SQLException catch; finally
			// still closes what was opened.
			ps.setObject(1, cDI.getDeviceName());

			AppLog.log(AppLog.LEVEL_DETAIL,
					"insertCloudDeviceInformation sql: " + ps.toString());
			res = ps.executeUpdate();
			AppLog.log(AppLog.LEVEL_DETAIL, "insertCloudDeviceInformation res: " + res);
		} catch (SQLException ex) {
			AppLog.log(AppLog.LEVEL_SEVERE,
					"insertCloudDeviceInformation failed: " + ex.getMessage());
		} finally {
			CloudDatabase.closeAll(null, ps, conn);
		}

		return res != 0;
	}
}
