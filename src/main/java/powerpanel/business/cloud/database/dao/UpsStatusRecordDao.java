/*
 * Persists UPS status snapshots in UPS_STATUS_RECORD and reads recent ones back, using
 * CloudDatabase connections. insertUpsStatusRecord flattens an UpsStatusRecord, converting its
 * PublishData enums to ints with toValue. getUpsStatusRecordWithTimeLength rebuilds records from
 * rows newer than a cutoff, turning the ints back with fromValue, and deleteUpsStatusRecordByTime
 * prunes rows older than a cutoff. Both time filters compare the ts column with
 * System.currentTimeMillis() minus a span given in seconds, so ts is treated as epoch
 * milliseconds. Each method opens and closes its own connection, and failures are logged rather
 * than thrown.
 */
package powerpanel.business.cloud.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import powerpanel.business.cloud.PublishData;
import powerpanel.business.cloud.database.CloudDatabase;
import powerpanel.business.cloud.database.SqlResults;
import powerpanel.business.cloud.device.AppLog;
import powerpanel.business.cloud.database.model.UpsStatusRecord;

public class UpsStatusRecordDao {
    /**
     * Writes one row of 41 columns. Returns true when executeUpdate reports a row, and false when
     * no connection is available or an SQLException occurs.
     */
    public boolean insertUpsStatusRecord(UpsStatusRecord record) {
        String sql;
        int res = 0;

        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
        	
        	conn = CloudDatabase.getConnection();
        	if (conn == null) {
        		return false;
        	}
        	
        	// A few identity fields get fixed defaults instead of NULL: ts becomes -1, SN, Model
        	// and FV become empty strings, and Type and Dev become -1. A row stored with ts -1
        	// lies below the cutoff for any span shorter than the time since the epoch, so the
        	// getter does not return it and the next prune deletes it.
        	Long ts  = record.ts   == null ? -1L  : record.ts;
        	String SN = record.SN  == null ? ""        : record.SN;
        	String md = record.Model == null ? ""      : record.Model;
        	String fv = record.FV  == null ? ""        : record.FV;
        	Integer type      = record.Type   == null     ? -1 : record.Type.toValue();
        	Integer device    = record.Dev    == null     ? -1 : record.Dev.toValue();
        	// The remaining enum fields stay null when absent and are bound as SQL NULL. The
        	// getter reads them with getInt, which returns 0 for NULL, so fromValue then receives
        	// 0 rather than a missing value.
        	Integer inSta     = record.InSta  == null     ? null : record.InSta.toValue();
        	Integer outSta    = record.OutSta == null     ? null : record.OutSta.toValue();
        	Integer batSta    = record.BatSta == null     ? null : record.BatSta.toValue();
        	Integer sysSta    = record.SysSta == null     ? null : record.SysSta.toValue();
        	Integer upsState  = record.upsState == null   ? null : record.upsState.toValue();
        	Integer devOut    = record.DevOut == null     ? null : record.DevOut.toValue();
        	Integer powSour   = record.PowSour == null    ? null : record.PowSour.toValue();
        	
            // 41 column names match 41 placeholders (five groups of eight plus one), and TYPE is
            // written in double quotes so it is read as an identifier. Adding a column means
            // extending both lists and adding a setObject call at the matching position.
            sql = "INSERT INTO UPS_STATUS_RECORD"
            		+ " (" 
            		+ "TS, "
            		+ "TSFORMATED, "
            		+ "INSTA, "
            		+ "INVOLT, "
            		+ "INFREQ, "
            		+ "OUTSTA, "
            		+ "OUTVOLT, "
            		+ "OUTFREQ, "
            		+ "OUTCUR, "
            		+ "BATSTA, "
            		+ "BATCAP, "
            		+ "BATRUN, "
            		+ "BATVOLT, "
            		+ "BATWAR, "
            		+ "SYSSTA, "
            		+ "SYSTEMP, "
            		+ "ENVTEMP, "
            		+ "ENVHUMI, "
            		+ "SN, "
            		+ "RFV, "
            		+ "RSN, "
            		+ "REDATE, "
            		+ "LP, "
            		+ "MODEL, "
            		+ "FV, "
            		+ "RATPOW, "
            		+ "VOLTRAT, "
            		+ "WORFREQ, "
            		+ "UPSSTATE, "
            		+ "\"TYPE\", "
            		+ "EVENT, "
            		+ "NCLOUT, "
            		+ "DEVOUT, "
            		+ "POWSOUR, "
            		+ "DEV, "
            		+ "DEVLOAD, "
            		+ "DEVLOADPCT, "
            		+ "BATVOLTRAT, "
            		+ "LFV, "
            		+ "UFV, "
            		+ "EXTDATA)"
            		+ " VALUES"
            		+ "(?,?,?,?,?,?,?,?"
            		+ ", ?,?,?,?,?,?,?,?"
            		+ ", ?,?,?,?,?,?,?,?"
            		+ ", ?,?,?,?,?,?,?,?"
            		+ ", ?,?,?,?,?,?,?,?"
            		+ ", ?"
            		+ ");";

            pstmt = conn.prepareStatement(sql);

            // Bindings run 1 to 41 in the column order above. The converted locals replace the raw
            // record fields for ts, the enums, SN, Model and FV, and every other field is passed
            // unchanged.
            pstmt.setObject(1, ts);
            pstmt.setObject(2, record.tsFormated);
            pstmt.setObject(3, inSta);
            pstmt.setObject(4, record.InVolt);
            pstmt.setObject(5, record.InFreq);
            pstmt.setObject(6, outSta);
            pstmt.setObject(7, record.OutVolt);
            pstmt.setObject(8, record.OutFreq);
            pstmt.setObject(9, record.OutCur);
            pstmt.setObject(10, batSta);
            pstmt.setObject(11, record.BatCap);
            pstmt.setObject(12, record.BatRun);
            pstmt.setObject(13, record.BatVolt);
            pstmt.setObject(14, record.BatWar);
            pstmt.setObject(15, sysSta);
            pstmt.setObject(16, record.SysTemp);
            pstmt.setObject(17, record.EnvTemp);
            pstmt.setObject(18, record.EnvHumi);
            pstmt.setObject(19, SN);
            pstmt.setObject(20, record.rFV);
            pstmt.setObject(21, record.rSN);
            pstmt.setObject(22, record.ReDate);
            pstmt.setObject(23, record.LP);
            pstmt.setObject(24, md);
            pstmt.setObject(25, fv);
            pstmt.setObject(26, record.RatPow);
            pstmt.setObject(27, record.VoltRat);
            pstmt.setObject(28, record.WorFreq);
            pstmt.setObject(29, upsState);
            pstmt.setObject(30, type);
            pstmt.setObject(31, record.Event);
            pstmt.setObject(32, record.NclOut);
            pstmt.setObject(33, devOut);
            pstmt.setObject(34, powSour);
            pstmt.setObject(35, device);
            pstmt.setObject(36, record.DevLoad);
            pstmt.setObject(37, record.DevLoadPct);
            pstmt.setObject(38, record.BatVoltRat);
            pstmt.setObject(39, record.lFV);
            pstmt.setObject(40, record.uFV);
            pstmt.setObject(41, record.ExtData);

            AppLog.log(AppLog.LEVEL_DETAIL, "insertUpsStatusRecord sql");
            res = pstmt.executeUpdate();
            AppLog.log(AppLog.LEVEL_DETAIL, "insertUpsStatusRecord res");

        } catch (SQLException e) {
            AppLog.log(AppLog.LEVEL_SEVERE, "insertUpsStatusRecord failed: " + e.getMessage());
        } finally {
            CloudDatabase.closeAll(null, pstmt, conn);
        }
        
        return res != 0;
    }
    
    /**
     * Non-positive spans return at once, so zero or a negative value never deletes anything. The
     * cutoff is now minus the span in milliseconds: for 86400 seconds it is now minus 86,400,000,
     * and rows with ts strictly below it are removed.
     */
    public void deleteUpsStatusRecordByTime(long timeLengthToPreserveInSec) {
    	if(timeLengthToPreserveInSec <= 0)
    		return;
    	
        String sql;
        int res = 0;

        Connection conn = null;
        PreparedStatement pstmt = null;
        try {

        	conn = CloudDatabase.getConnection();
        	if (conn == null) {
        		return;
        	}
        	// timeLengthToPreserveInSec is a long, so 1000 * timeLengthToPreserveInSec is computed
        	// in long arithmetic. new Timestamp(...).getTime() returns the same millisecond value
        	// it was built with.
        	long cutoff = new Timestamp(System.currentTimeMillis()).getTime() - 1000 * timeLengthToPreserveInSec;
        	
            sql = "DELETE FROM UPS_STATUS_RECORD WHERE ts < ?";
            pstmt = conn.prepareStatement(sql);
            pstmt.setObject(1, cutoff);

            AppLog.log(AppLog.LEVEL_DETAIL, "deleteUpsStatusRecordByTime sql: " + pstmt.toString());
            res = pstmt.executeUpdate();
            AppLog.log(AppLog.LEVEL_DETAIL, "deleteUpsStatusRecordByTime res: " + res);

        } catch (SQLException e) {
            AppLog.logInfo("deleteUpsStatusRecordByTime " + timeLengthToPreserveInSec + " failed: " + e.getMessage());
        } finally {
            CloudDatabase.closeAll(null, pstmt, conn);
        }
    }
    
	/**
	 * Returns a list, never null. The list is empty when there is no connection, and if an
	 * SQLException occurs mid-iteration it still holds the records mapped before the failure. Rows
	 * come in whatever order the database returns, since the query has no ORDER BY.
	 */
	public List<UpsStatusRecord> getUpsStatusRecordWithTimeLength(int timeLengthToGetInSec){
		List<UpsStatusRecord> records = new ArrayList<>();
    	
    	long now = new Timestamp(System.currentTimeMillis()).getTime();
		// The 1000L literal makes the multiplication long, so large int spans do not overflow: for
		// 3600 seconds the cutoff is now minus 3,600,000 ms. The comparison below is strict, so
		// only rows newer than the cutoff are returned, and a row exactly at it is not.
		long cutoff = now - timeLengthToGetInSec * 1000L;
		
    	String sql = "";
    	Connection conn = null;
    	PreparedStatement pstmt = null;
    	ResultSet rs = null;
    	try{
        	
    		conn = CloudDatabase.getConnection();
    		if (conn == null) {
    			return records;
    		}
    		
        	sql = "SELECT * FROM UPS_STATUS_RECORD WHERE " + "TS > ?";
		    pstmt = conn.prepareStatement(sql);
		    pstmt.setObject(1, cutoff);
		    
		    AppLog.log(AppLog.LEVEL_DETAIL, "getUpsStatusRecordWithTimeLength sql: " + pstmt.toString());
		    rs = pstmt.executeQuery();
        	
        	while(rs.next()){
        		UpsStatusRecord record = new UpsStatusRecord();
        		
        		// Numeric columns are read with getLong, getFloat and getInt, so a SQL NULL in any
        		// of them comes back as 0 or 0.0 instead of null. Only the string columns keep
        		// null, through SqlResults.getNullableString.
        		record.ts = rs.getLong("ts");
        		record.tsFormated = SqlResults.getNullableString(rs, "tsFormated");
        		
        		record.InSta = PublishData.InputStatus.fromValue(rs.getInt("InSta"));	
        		record.InVolt = rs.getFloat("InVolt");	
        		record.InFreq = rs.getFloat("InFreq");	
        		record.OutSta = PublishData.OutputStatus.fromValue(rs.getInt("OutSta"));	
        		record.OutVolt = rs.getFloat("OutVolt");	
        		record.OutFreq = rs.getFloat("OutFreq");	
        		record.OutCur = rs.getFloat("OutCur");	
        		record.BatSta = PublishData.BatteryStatus.fromValue(rs.getInt("BatSta"));	
        		record.BatCap = rs.getFloat("BatCap");	
        		record.BatRun = rs.getInt("BatRun");	
        		record.BatVolt = rs.getFloat("BatVolt");	
        		record.BatWar = rs.getInt("BatWar");	
        		record.SysSta = PublishData.SystemStatus.fromValue(rs.getInt("SysSta"));	
        		record.SysTemp = rs.getFloat("SysTemp");	
        		record.EnvTemp = rs.getFloat("EnvTemp");	
        		record.EnvHumi = rs.getFloat("EnvHumi");	
        		record.SN = SqlResults.getNullableString(rs, "SN" );	
        		record.rFV = SqlResults.getNullableString(rs, "rFV" );	
        		record.rSN = SqlResults.getNullableString(rs, "rSN" );	
        		record.ReDate = SqlResults.getNullableString(rs, "ReDate" );	
        		record.LP = rs.getFloat("LP");	
        		record.Model = SqlResults.getNullableString(rs, "Model" );	
        		record.FV = SqlResults.getNullableString(rs, "FV" );	
        		record.RatPow = rs.getFloat("RatPow");	
        		record.VoltRat = SqlResults.getNullableString(rs, "VoltRat" );	
        		record.WorFreq = SqlResults.getNullableString(rs, "WorFreq" );	
        		record.upsState = PublishData.UpsState.fromValue(rs.getInt("upsState"));	
        		record.Type = PublishData.CloudClientType.fromValue(rs.getInt("Type"));	
        		record.Event = SqlResults.getNullableString(rs, "Event" );	
        		record.NclOut = SqlResults.getNullableString(rs, "NclOut" );	
        		record.DevOut = PublishData.OutletState.fromValue(rs.getInt("DevOut"));	
        		record.PowSour = PublishData.PowerSource.fromValue(rs.getInt("PowSour"));	
        		record.Dev = PublishData.DeviceType.fromValue(rs.getInt("Dev"));	
        		record.DevLoad = rs.getFloat("DevLoad");	
        		record.DevLoadPct = rs.getInt("DevLoadPct");	
        		record.BatVoltRat = rs.getFloat("BatVoltRat");	
        		record.lFV = SqlResults.getNullableString(rs, "lFV" );	
        		record.uFV = SqlResults.getNullableString(rs, "uFV" );	
        		record.ExtData = SqlResults.getNullableString(rs, "ExtData" );
        		
        		records.add(record);
        	}
    		
    	}catch(SQLException e){
    		AppLog.logInfo("getUpsStatusRecordWithTimeLength " + timeLengthToGetInSec + " failed: " + e.getMessage());
    	} finally {
    		CloudDatabase.closeAll(rs, pstmt, conn);
    	}
		return records;
	}
}
