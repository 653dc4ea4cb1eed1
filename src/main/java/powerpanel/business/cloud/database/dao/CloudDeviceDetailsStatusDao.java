/*
 * Keeps one status row of bhi, bhi_enable and dcode in CloudDatabase and converts it to and from a
 * CloudDeviceDetailsStatus. Each method gets its own connection via getConnection and releases it
 * with closeAll in finally. Reading takes the lowest-id row, so replacing the values takes
 * clearTable before insertCloudDeviceDetailsStatus. An SQLException is logged and gives null,
 * false or an early return.
 */
package powerpanel.business.cloud.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import powerpanel.business.cloud.database.CloudDatabase;
import powerpanel.business.cloud.device.AppLog;
import powerpanel.business.cloud.database.model.CloudDeviceDetailsStatus;

public class CloudDeviceDetailsStatusDao {

	/**
	 * For a row holding NULLs, bhi and dcode become 0 and bhi_enable becomes false, because JDBC
	 * primitive getters return those values for NULL.
	 */
	public CloudDeviceDetailsStatus getCloudDeviceDetailsStatus(){
		CloudDeviceDetailsStatus cDDS = null;
		String sql = "";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = CloudDatabase.getConnection();
			if (conn == null) {
				return null;
			}
			sql = "SELECT * FROM cloud_device_details_status ORDER BY id LIMIT 1";
			stmt = conn.prepareStatement(sql);	
			rs = stmt.executeQuery();	
			if(rs.next()) 
			{
				cDDS = new CloudDeviceDetailsStatus();
				cDDS.setBHI(rs.getInt("bhi"));
				cDDS.setBHI_Enable(rs.getBoolean("bhi_enable"));
				cDDS.setDcode(rs.getLong("dcode"));
			}	
		} catch (SQLException e) 
		{
			AppLog.logInfo("getCloudDeviceDetailsStatus sql failed: " + e.getMessage());
		} finally {
			CloudDatabase.closeAll(rs, stmt, conn);
		}
		return cDDS;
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
			// Removes all rows, after which getCloudDeviceDetailsStatus returns null until the
			// next insert.
			sql = "TRUNCATE TABLE cloud_device_details_status;";
			stmt = conn.prepareStatement(sql);
			stmt.executeUpdate();
			
		} catch (SQLException e) {
			AppLog.logInfo("clearCloudDeviceDetailsStatus sql: " + sql + "failed: " + e.getMessage());
		} finally {
			CloudDatabase.closeAll(null, stmt, conn);
		}
	}
	
	/**
	 * A null cDDS throws NullPointerException from the first getter. Only SQLException is caught,
	 * but finally still closes the statement and connection.
	 */
	public boolean insertCloudDeviceDetailsStatus(CloudDeviceDetailsStatus cDDS) {
		PreparedStatement ps = null;
		Connection conn = null;
		int res = 0;
		try {
			conn = CloudDatabase.getConnection();
			if (conn == null) {
				return false;
			}
			String sql = "INSERT INTO cloud_device_details_status " +
						"(BHI, BHI_ENABLE, DCODE) " +
						"VALUES(?,?,?);";

			ps = conn.prepareStatement(sql);
			ps.setObject(1, cDDS.getBHI());
			ps.setObject(2, cDDS.getBHI_Enable());
			ps.setObject(3, cDDS.getDcode());

			AppLog.log(AppLog.LEVEL_DETAIL,
					"insertCloudDeviceDetailsStatus sql: " + ps.toString());
			res = ps.executeUpdate();
			AppLog.log(AppLog.LEVEL_DETAIL, "insertCloudDeviceDetailsStatus res: " + res);
		} catch (SQLException ex) {
			AppLog.log(AppLog.LEVEL_SEVERE,
					"insertCloudDeviceDetailsStatus failed: " + ex.getMessage());
		} finally {
			CloudDatabase.closeAll(null, ps, conn);
		}

		return res != 0;
	}
	
}
