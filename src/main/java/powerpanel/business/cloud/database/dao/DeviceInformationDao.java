/*
 * Keeps the device description in the device_information table through CloudDatabase connections:
 * model, serial number, firmware, battery test data and operating system. getDeviceInformation
 * maps the lowest-id row onto a DeviceInformation, clearTable empties the table, and
 * insertDeviceInformation writes one row, so refreshing the stored data takes clearTable followed
 * by an insert. Each call takes its own connection and closes it in finally. Failures are logged
 * and turned into null, no effect or false.
 */
package powerpanel.business.cloud.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import powerpanel.business.cloud.database.CloudDatabase;
import powerpanel.business.cloud.database.SqlResults;
import powerpanel.business.cloud.device.AppLog;
import powerpanel.business.cloud.database.model.DeviceInformation;

public class DeviceInformationDao {
	
	/**
	 * Null means no connection, no row or an SQL error. The three battery test fields are read
	 * with getInt and getLong, which by JDBC return 0 for a SQL NULL, so a missing value cannot be
	 * told apart from a stored 0.
	 */
	public DeviceInformation getDeviceInformation(){
		DeviceInformation info = null;
    	
    	String sql = "";
    	Connection conn = null;
    	PreparedStatement pstmt = null;
    	ResultSet rs = null;
    	try{
        	
    		conn = CloudDatabase.getConnection();
    		if (conn == null) {
    			return null;
    		}
    		
        	sql = "SELECT * FROM device_information ORDER BY id LIMIT 1";
		    pstmt = conn.prepareStatement(sql);
		    
		    rs = pstmt.executeQuery();
        	
        	if(rs.next()){
        		info = new DeviceInformation();
        		
        		info.setModelName(SqlResults.getNullableString(rs, "model_name"));
        		info.setSerialNumber(SqlResults.getNullableString(rs, "serial_number"));
        		info.setFirmwareVersion(SqlResults.getNullableString(rs, "firmware_version"));
        		info.setBatTRes(rs.getInt("battery_test_result"));
                info.setBatTDate(rs.getLong("battery_test_date"));
                info.setBatTFrom(rs.getInt("battery_test_from"));
                info.setDeviceOS(SqlResults.getNullableString(rs, "device_os"));
                info.setOsVersion(SqlResults.getNullableString(rs, "os_version"));
        	}
    		
    	}catch(SQLException e){
    		AppLog.logInfo("getDeviceInformation sql failed: " + e.getMessage());
    	} finally {
    		CloudDatabase.closeAll(rs, pstmt, conn);
    	}
    	
		return info;
	}
	
	/**
	 * Any SQLException is logged together with the statement text and swallowed, so callers see no
	 * result either way.
	 */
	public void clearTable(){
		String sql = "";
    	Connection conn = null;
    	PreparedStatement pstmt = null;
    	try{
    		
    		conn = CloudDatabase.getConnection();
    		if (conn == null) {
    			return;
    		}
    		
        	sql = "TRUNCATE TABLE device_information;";
    		pstmt = conn.prepareStatement(sql);
		    pstmt.executeUpdate();
		    
    	}catch(SQLException e){
    		AppLog.logInfo("clearDeviceInformation sql: " + sql + "failed: " + e.getMessage());
    	} finally {
    		CloudDatabase.closeAll(null, pstmt, conn);
    	}
	}

    /**
     * Only SQLException is caught. A null deviceInformation throws NullPointerException out of
     * this method, though the finally block still closes the connection.
     */
    public boolean insertDeviceInformation(DeviceInformation deviceInformation) {
        String sql;
        int res = 0;

        Connection conn = null;
        PreparedStatement pstmt = null;
        try {

        	conn = CloudDatabase.getConnection();
        	if (conn == null) {
        		return false;
        	}
        	
            sql = "INSERT INTO DEVICE_INFORMATION"
            		+ " (" 
            		+ "MODEL_NAME, "
            		+ "SERIAL_NUMBER, "
            		+ "FIRMWARE_VERSION, "
            		+ "BATTERY_TEST_RESULT, "
            		+ "BATTERY_TEST_DATE, "
            		+ "BATTERY_TEST_FROM, "
            		+ "DEVICE_OS, "
            		+ "OS_VERSION"
            		+ ")"
            		+ " VALUES"
            		+ "(?,?,?,?,?,?,?,?)"
            		+ ";";

            pstmt = conn.prepareStatement(sql);

            // Parameter order must match the column list above: eight columns and eight
            // placeholders, bound 1 to 8 in the same sequence.
            pstmt.setObject(1, deviceInformation.getModelName());
            pstmt.setObject(2, deviceInformation.getSerialNumber());
            pstmt.setObject(3, deviceInformation.getFirmwareVersion());
            pstmt.setObject(4, deviceInformation.getBatTRes());
            pstmt.setObject(5, deviceInformation.getBatTDate());
            pstmt.setObject(6, deviceInformation.getBatTFrom());
            pstmt.setObject(7, deviceInformation.getDeviceOS());
            pstmt.setObject(8, deviceInformation.getOsVersion());

            AppLog.log(AppLog.LEVEL_DETAIL, "insertDeviceInformation sql");
            res = pstmt.executeUpdate();
            AppLog.log(AppLog.LEVEL_DETAIL, "insertDeviceInformation res");

        } catch (SQLException e) {
            AppLog.log(AppLog.LEVEL_SEVERE, "insertDeviceInformation failed: " + e.getMessage());
        } finally {
            CloudDatabase.closeAll(null, pstmt, conn);
        }
        
        // True only when executeUpdate reported at least one row. A missing connection returns
        // false earlier, and an SQL error leaves res at 0.
        return res != 0;
    }
}
