/*
 * Holds notification messages (cmd, hmac, ts, tkn) in the emq_notify_message table.
 * getNotifyMessage returns the row with the lowest id, clearTable truncates the table, and
 * insertNotifyMessage adds a row. Each method takes one connection per call and closes it in
 * finally. Failures are logged and mapped to null, no effect or false.
 */
package powerpanel.business.cloud.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import powerpanel.business.cloud.database.CloudMemoryDatabase;
import powerpanel.business.cloud.database.SqlResults;
import powerpanel.business.cloud.device.AppLog;
import powerpanel.business.cloud.database.model.NotifyMessage;

/**
 * Works on emq_notify_message through CloudMemoryDatabase, not CloudDatabase, using openConnection and
 * closeQuietly.
 */
public class NotifyMessageDao {
	
	/**
	 * Reads only the lowest-id row and does not remove it, so repeated calls return the same
	 * message until clearTable runs. cmd and ts come from getInt and getLong, which give 0 for a
	 * SQL NULL.
	 */
	public NotifyMessage getNotifyMessage(){
		NotifyMessage msg = null;
    	
    	String sql = "";
    	Connection conn = null;
    	PreparedStatement pstmt = null;
    	ResultSet rs = null;
    	try{
        	
    		conn = CloudMemoryDatabase.openConnection();
    		if (conn == null) {
    			return null;
    		}
    		
        	sql = "SELECT * FROM emq_notify_message ORDER BY id LIMIT 1";
		    pstmt = conn.prepareStatement(sql);
		    
		    rs = pstmt.executeQuery();
        	
        	if(rs.next()){
        		msg = new NotifyMessage();
        		
        		msg.setCmd(rs.getInt("cmd"));
        		msg.setHmac(SqlResults.getNullableString(rs, "hmac"));
        		msg.setTs(rs.getLong("ts"));
        		msg.setTkn(SqlResults.getNullableString(rs, "tkn"));
        	}
    		
    	}catch(SQLException e){
    		AppLog.logInfo("get NotifyMessage sql failed: " + e.getMessage());
    	} finally {
    		CloudMemoryDatabase.closeQuietly(rs, pstmt, conn);
    	}
    	
		return msg;
		
	}
	
	/**
	 * Every row is dropped, not only the one getNotifyMessage returned.
	 */
	public void clearTable(){
		String sql = "";
    	Connection conn = null;
    	PreparedStatement pstmt = null;
    	try{
    		
    		conn = CloudMemoryDatabase.openConnection();
    		if (conn == null) {
    			return;
    		}
    		
        	sql = "TRUNCATE TABLE emq_notify_message;";
    		pstmt = conn.prepareStatement(sql);
		    pstmt.executeUpdate();
		    
    	}catch(SQLException e){
    		AppLog.logInfo("clearActiveMessage sql: failed: " + e.getMessage());
    	} finally {
    		CloudMemoryDatabase.closeQuietly(null, pstmt, conn);
    	}
	}
	
    /**
     * The column order here (HMAC, CMD, TS, TKN) differs from the order the getter reads them, so
     * the four bindings below must follow this list, not the model's field order.
     */
    public boolean insertNotifyMessage(NotifyMessage msg) {
        String sql;
        int res = 0;

        Connection conn = null;
        PreparedStatement pstmt = null;
        try {

        	conn = CloudMemoryDatabase.openConnection();
        	if (conn == null) {
        		return false;
        	}

            sql = "INSERT INTO emq_notify_message"
            		+ " (" 
            		+ "HMAC, "
            		+ "CMD, "
            		+ "TS, "
            		+ "TKN"
            		+ ")"
            		+ " VALUES"
            		+ "(?,?,?,?)";

            pstmt = conn.prepareStatement(sql);

            pstmt.setObject(1, msg.getHmac());
            pstmt.setObject(2, msg.getCmd());
            pstmt.setObject(3, msg.getTs());
            pstmt.setObject(4, msg.getTkn());

            AppLog.log(AppLog.LEVEL_DETAIL, "NotifyMessage sql");
            res = pstmt.executeUpdate();
            AppLog.log(AppLog.LEVEL_DETAIL, "NotifyMessage res");

        } catch (SQLException e) {
            AppLog.log(AppLog.LEVEL_SEVERE, "insertNotifyMessage failed: " + e.getMessage());
        } finally {
            CloudMemoryDatabase.closeQuietly(null, pstmt, conn);
        }
        
        // True when executeUpdate reported a written row. False after a missing connection or an
        // SQLException; a null msg throws instead.
        return res != 0;
    }
}
