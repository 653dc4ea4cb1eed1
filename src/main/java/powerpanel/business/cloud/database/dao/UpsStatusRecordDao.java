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

/**
 * Data access for UPS_STATUS_RECORD, a time series keyed by ts. ts is compared with
 * System.currentTimeMillis(), so it is in epoch milliseconds.
 */
public class UpsStatusRecordDao {
    /**
     * Returns true only when a row was inserted. An SQLException is logged and gives false.
     */
    public boolean insertUpsStatusRecord(UpsStatusRecord upsDeviceInfo) {
        String sql;
        int res = 0;

        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
        	
        	conn = CloudDatabase.getConnection();
        	if (conn == null) {
        		return false;
        	}
        	
        	// A missing ts is stored as -1. That falls below every positive cutoff, so
        	// deleteUpsStatusRecordByTime removes such rows and the time-window query skips them.
        	Long ts  = upsDeviceInfo.ts   == null ? (long)-1  : upsDeviceInfo.ts;
        	// A missing SN, Model or FV is stored as an empty string, and a missing Type or Dev as
        	// -1. The status values below are stored as NULL.
        	String SN = upsDeviceInfo.SN  == null ? ""        : upsDeviceInfo.SN;
        	String md = upsDeviceInfo.Model == null ? ""      : upsDeviceInfo.Model;
        	String fv = upsDeviceInfo.FV  == null ? ""        : upsDeviceInfo.FV;
        	Integer type      = upsDeviceInfo.Type   == null     ? -1 : upsDeviceInfo.Type.toValue();
        	Integer device    = upsDeviceInfo.Dev    == null     ? -1 : upsDeviceInfo.Dev.toValue();
        	// Status values stay NULL when absent. On read, getInt turns NULL into 0 before
        	// fromValue, so they return as whatever fromValue maps 0 to.
        	Integer inSta     = upsDeviceInfo.InSta  == null     ? null : upsDeviceInfo.InSta.toValue();
        	Integer outSta    = upsDeviceInfo.OutSta == null     ? null : upsDeviceInfo.OutSta.toValue();
        	Integer batSta    = upsDeviceInfo.BatSta == null     ? null : upsDeviceInfo.BatSta.toValue();
        	Integer sysSta    = upsDeviceInfo.SysSta == null     ? null : upsDeviceInfo.SysSta.toValue();
        	Integer upsState  = upsDeviceInfo.upsState == null   ? null : upsDeviceInfo.upsState.toValue();
        	Integer devOut    = upsDeviceInfo.DevOut == null     ? null : upsDeviceInfo.DevOut.toValue();
        	Integer powSour   = upsDeviceInfo.PowSour == null    ? null : upsDeviceInfo.PowSour.toValue();
        	
            // There are 41 columns and 41 placeholders (five groups of 8 plus one). Adding a
            // column means changing the list, the placeholders and the setObject indexes together.
            // TYPE is double-quoted so it is parsed as a column name.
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

            // The indexes follow the column list above. For example, 19 is SN, 24 is MODEL and 30
            // is TYPE.
            pstmt.setObject(1, ts);
            pstmt.setObject(2, upsDeviceInfo.tsFormated);
            pstmt.setObject(3, inSta);
            pstmt.setObject(4, upsDeviceInfo.InVolt);
            pstmt.setObject(5, upsDeviceInfo.InFreq);
            pstmt.setObject(6, outSta);
            pstmt.setObject(7, upsDeviceInfo.OutVolt);
            pstmt.setObject(8, upsDeviceInfo.OutFreq);
            pstmt.setObject(9, upsDeviceInfo.OutCur);
            pstmt.setObject(10, batSta);
            pstmt.setObject(11, upsDeviceInfo.BatCap);
            pstmt.setObject(12, upsDeviceInfo.BatRun);
            pstmt.setObject(13, upsDeviceInfo.BatVolt);
            pstmt.setObject(14, upsDeviceInfo.BatWar);
            pstmt.setObject(15, sysSta);
            pstmt.setObject(16, upsDeviceInfo.SysTemp);
            pstmt.setObject(17, upsDeviceInfo.EnvTemp);
            pstmt.setObject(18, upsDeviceInfo.EnvHumi);
            pstmt.setObject(19, SN);
            pstmt.setObject(20, upsDeviceInfo.rFV);
            pstmt.setObject(21, upsDeviceInfo.rSN);
            pstmt.setObject(22, upsDeviceInfo.ReDate);
            pstmt.setObject(23, upsDeviceInfo.LP);
            pstmt.setObject(24, md);
            pstmt.setObject(25, fv);
            pstmt.setObject(26, upsDeviceInfo.RatPow);
            pstmt.setObject(27, upsDeviceInfo.VoltRat);
            pstmt.setObject(28, upsDeviceInfo.WorFreq);
            pstmt.setObject(29, upsState);
            pstmt.setObject(30, type);
            pstmt.setObject(31, upsDeviceInfo.Event);
            pstmt.setObject(32, upsDeviceInfo.NclOut);
            pstmt.setObject(33, devOut);
            pstmt.setObject(34, powSour);
            pstmt.setObject(35, device);
            pstmt.setObject(36, upsDeviceInfo.DevLoad);
            pstmt.setObject(37, upsDeviceInfo.DevLoadPct);
            pstmt.setObject(38, upsDeviceInfo.BatVoltRat);
            pstmt.setObject(39, upsDeviceInfo.lFV);
            pstmt.setObject(40, upsDeviceInfo.uFV);
            pstmt.setObject(41, upsDeviceInfo.ExtData);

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
     * Deletes rows whose ts is older than now minus the given number of seconds. Zero or a
     * negative value returns without touching the database. For example, 86400 removes rows older
     * than 86,400,000 ms, which is one day.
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
        	// timeLengthToPreserveInSec is a long, so the product is computed in long and does not
        	// overflow int. The Timestamp wrapper returns the same millisecond value.
        	long ts2 = new Timestamp(System.currentTimeMillis()).getTime() - 1000 * timeLengthToPreserveInSec;
        	
            sql = "DELETE FROM UPS_STATUS_RECORD WHERE ts < ?";
            pstmt = conn.prepareStatement(sql);
            pstmt.setObject(1, ts2);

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
	 * Returns rows with ts strictly after now minus the window, in no guaranteed order. The list
	 * is empty when nothing matches or an SQLException is logged; it is never null.
	 */
	public List<UpsStatusRecord> getUpsStatusRecordWithTimeLength(int timeLengthToGetInSec){
		List<UpsStatusRecord> records = new ArrayList<>();
    	
    	long now = new Timestamp(System.currentTimeMillis()).getTime();
		// The 1000L forces long arithmetic. An int product would overflow for windows over
		// 2,147,483 s, about 24.8 days. For example, 3600 gives a cutoff 3,600,000 ms before now.
		long date2 = now - timeLengthToGetInSec * 1000L;
		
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
		    pstmt.setObject(1, date2);
		    
		    AppLog.log(AppLog.LEVEL_DETAIL, "getUpsStatusRecordWithTimeLength sql: " + pstmt.toString());
		    rs = pstmt.executeQuery();
        	
        	// getFloat and getInt return 0 for SQL NULL, so a numeric field inserted as null comes
        	// back as 0 here.
        	while(rs.next()){
        		UpsStatusRecord record = new UpsStatusRecord();
        		
        		record.ts = rs.getLong("ts");
        		record.tsFormated = SqlResults.getNullableString(rs, "tsFormated");
        		
        		record.InSta = powerpanel.business.cloud.PublishData.InputStatus.fromValue(rs.getInt("InSta"));	
        		record.InVolt = rs.getFloat("InVolt");	
        		record.InFreq = rs.getFloat("InFreq");	
        		record.OutSta = powerpanel.business.cloud.PublishData.OutputStatus.fromValue(rs.getInt("OutSta"));	
        		record.OutVolt = rs.getFloat("OutVolt");	
        		record.OutFreq = rs.getFloat("OutFreq");	
        		record.OutCur = rs.getFloat("OutCur");	
        		record.BatSta = powerpanel.business.cloud.PublishData.BatteryStatus.fromValue(rs.getInt("BatSta"));	
        		record.BatCap = rs.getFloat("BatCap");	
        		record.BatRun = rs.getInt("BatRun");	
        		record.BatVolt = rs.getFloat("BatVolt");	
        		record.BatWar = rs.getInt("BatWar");	
        		record.SysSta = powerpanel.business.cloud.PublishData.SystemStatus.fromValue(rs.getInt("SysSta"));	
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
        		record.upsState = powerpanel.business.cloud.PublishData.UpsState.fromValue(rs.getInt("upsState"));	
        		record.Type = powerpanel.business.cloud.PublishData.CloudClientType.fromValue(rs.getInt("Type"));	
        		record.Event = SqlResults.getNullableString(rs, "Event" );	
        		record.NclOut = SqlResults.getNullableString(rs, "NclOut" );	
        		record.DevOut = powerpanel.business.cloud.PublishData.OutletState.fromValue(rs.getInt("DevOut"));	
        		record.PowSour = powerpanel.business.cloud.PublishData.PowerSource.fromValue(rs.getInt("PowSour"));	
        		record.Dev = powerpanel.business.cloud.PublishData.DeviceType.fromValue(rs.getInt("Dev"));	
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
