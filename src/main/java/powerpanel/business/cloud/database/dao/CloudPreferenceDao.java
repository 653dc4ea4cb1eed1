/*
 * Stores the cloud login preferences in the cloud_preference table and reads them back, using
 * CloudDatabase connections. getCloudPreference maps the row with the lowest id onto a
 * CloudPreference, clearTable empties the table, and insertCloudPreference adds one row. Because
 * the getter reads only one row, replacing the stored values takes clearTable followed by
 * insertCloudPreference; an insert alone leaves earlier rows in place. Each method opens its own
 * connection and closes what it opened in a finally block. When no connection is available or SQL
 * fails, it returns null, does nothing or returns false.
 */
package powerpanel.business.cloud.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import powerpanel.business.cloud.database.CloudDatabase;
import powerpanel.business.cloud.database.SqlResults;
import powerpanel.business.cloud.device.AppLog;
import powerpanel.business.cloud.database.model.CloudPreference;

public class CloudPreferenceDao {
	
	/**
	 * Returns null in three cases the caller cannot tell apart: no connection, an empty table, or
	 * an SQLException. The booleans and platform come from getBoolean and getInt, so a SQL NULL in
	 * those columns reads back as false or 0. The string columns go through
	 * SqlResults.getNullableString.
	 */
	public CloudPreference getCloudPreference(){
		CloudPreference pref = null;
    	
    	String sql = "";
    	Connection conn = null;
    	PreparedStatement pstmt = null;
    	ResultSet rs = null;
    	try{
        	
    		conn = CloudDatabase.getConnection();
    		if (conn == null) {
    			return null;
    		}
    		
        	sql = "SELECT * FROM cloud_preference ORDER BY id LIMIT 1";
		    pstmt = conn.prepareStatement(sql);
		    
		    rs = pstmt.executeQuery();
        	
        	if(rs.next()){
        		pref = new CloudPreference();
        		
        		pref.setCloudEnable(rs.getBoolean("cloud_enable"));
        		pref.setAccount(SqlResults.getNullableString(rs, "cloud_account"));
        		pref.setPassword(SqlResults.getNullableString(rs, "cloud_password"));
        		pref.setAgreePolicy(rs.getBoolean("cloud_agree_policy"));
        		pref.setPid(SqlResults.getNullableString(rs, "pid"));
        		pref.setEmail(SqlResults.getNullableString(rs, "email"));
        		pref.setPlatform(rs.getInt("platform"));
        		pref.setAutoLogin(rs.getBoolean("auto_login"));
        	}
    		
    	}catch(SQLException e){
    		AppLog.logInfo("getCloudPreference sql failed: " + e.getMessage());
    	} finally {
    		CloudDatabase.closeAll(rs, pstmt, conn);
    	}
    	
		return pref;
	}
	
	/**
	 * TRUNCATE removes every row. A failure is only logged, so the caller gets no signal, and a
	 * following insert may add to rows still present.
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
    		
        	sql = "TRUNCATE TABLE cloud_preference;";
    		pstmt = conn.prepareStatement(sql);
		    pstmt.executeUpdate();
		    
    	}catch(SQLException e){
    		AppLog.logInfo("clearCloudPreference sql: " + sql + "failed: " + e.getMessage());
    	} finally {
    		CloudDatabase.closeAll(null, pstmt, conn);
    	}
	}

    /**
     * Catches any Exception, not just SQLException. A null pref, whose getters throw
     * NullPointerException, therefore also ends in false instead of propagating.
     */
    public boolean insertCloudPreference(CloudPreference pref) {
        String sql;
        int res = 0;

        Connection conn = null;
        PreparedStatement pstmt = null;
        try {

        	conn = CloudDatabase.getConnection();
        	if (conn == null) {
        		return false;
        	}
        	
            sql = "INSERT INTO cloud_preference"
            		+ " (" 
            		+ "CLOUD_ENABLE, "
            		+ "CLOUD_ACCOUNT, "
            		+ "CLOUD_PASSWORD, "
            		+ "CLOUD_AGREE_POLICY, "
            		+ "PID, "
            		+ "EMAIL, "
            		+ "PLATFORM, "
            		+ "AUTO_LOGIN"
            		+ ")"
            		+ " VALUES"
            		+ "(?,?,?,?,?,?,?,?)"
            		+ ";";

            pstmt = conn.prepareStatement(sql);

            pstmt.setObject(1, pref.isCloudEnable());
            pstmt.setObject(2, pref.getAccount());
            pstmt.setObject(3, pref.getPassword());
            pstmt.setObject(4, pref.isAgreePolicy());
            pstmt.setObject(5, pref.getPid());
            pstmt.setObject(6, pref.getEmail());
            pstmt.setObject(7, pref.getPlatform());
            pstmt.setObject(8, pref.isAutoLogin());

            // the bound statement holds the password, so it is not logged
            AppLog.log(AppLog.LEVEL_DETAIL, "insertCloudPreference sql");
            res = pstmt.executeUpdate();
            AppLog.log(AppLog.LEVEL_DETAIL, "insertCloudPreference res: " + res);

        } catch (Exception e) {
            AppLog.log(AppLog.LEVEL_SEVERE, "insertCloudPreference failed: " + e.getMessage());
        } finally {
            CloudDatabase.closeAll(null, pstmt, conn);
        }
        
        // executeUpdate reports the number of inserted rows, which is 1 for this single-row
        // insert, so true means the row was written. An early return or a caught exception leaves
        // res at 0.
        return res != 0;
    }
}
