/*
 * Keeps one set of website settings in the website_setting table through CloudDatabase
 * connections: topic id, flag, message, OTP key, frequencies, durations and event-log options.
 * getWebsiteSetting maps the lowest-id row onto a WebsiteSetting, clearTable truncates the table,
 * and insertWebsiteSetting adds a row, so replacing the settings means clearTable followed by an
 * insert. Each method opens and closes its own connection in finally. Errors are logged and become
 * null, no effect or false.
 */
package powerpanel.business.cloud.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import powerpanel.business.cloud.database.CloudDatabase;
import powerpanel.business.cloud.database.SqlResults;
import powerpanel.business.cloud.device.AppLog;
import powerpanel.business.cloud.database.model.WebsiteSetting;

public class WebsiteSettingDao {

	/**
	 * Null covers no connection, no row and an SQL error alike. The int columns are read with
	 * getInt, so a SQL NULL in freq_constant, freq_app_act, dur_stat_lost, dur_apn_lost or
	 * evt_log_dur reads back as 0, and a NULL flag reads back as false.
	 */
	public WebsiteSetting getWebsiteSetting() {
		WebsiteSetting webSetting = null;

		String sql = "";
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {

			conn = CloudDatabase.getConnection();
			if (conn == null) {
				return null;
			}

			sql = "SELECT * FROM website_setting ORDER BY id LIMIT 1";
			pstmt = conn.prepareStatement(sql);

			rs = pstmt.executeQuery();

			if (rs.next()) {
				webSetting = new WebsiteSetting();
				webSetting.setTopicId(SqlResults.getNullableString(rs, "topic_id"));
				webSetting.setFlag(rs.getBoolean("flag"));
				webSetting.setMessage(SqlResults.getNullableString(rs, "message"));
				webSetting.setOtpKey(SqlResults.getNullableString(rs, "otp_key"));
				webSetting.setExtMsg(SqlResults.getNullableString(rs, "ext_msg"));
				webSetting.setFreq_constant(rs.getInt("freq_constant"));
				webSetting.setFreq_app_act(rs.getInt("freq_app_act"));
				webSetting.setDur_stat_lost(rs.getInt("dur_stat_lost"));
				webSetting.setDur_apn_lost(rs.getInt("dur_apn_lost"));
				webSetting.setAcode(SqlResults.getNullableString(rs, "acode"));
				webSetting.setEvt_log_send(SqlResults.getNullableString(rs, "evt_log_send"));
				webSetting.setEvt_log_dur(rs.getInt("evt_log_dur"));
			}

		} catch (SQLException e) {
			// The logged text includes the query, which holds no bound values.
			AppLog.logInfo("getWebsiteSetting sql: " + sql + "failed: " + e.getMessage());
		} finally {
			CloudDatabase.closeAll(rs, pstmt, conn);
		}

		return webSetting;
	}

	/**
	 * All rows go, whatever their id. Errors are logged with the statement and not reported to the
	 * caller.
	 */
	public void clearTable() {
		String sql = "";
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {

			conn = CloudDatabase.getConnection();
			if (conn == null) {
				return;
			}

			sql = "TRUNCATE TABLE website_setting;";
			pstmt = conn.prepareStatement(sql);
			pstmt.executeUpdate();

		} catch (SQLException e) {
			AppLog.logInfo("clearWebsiteSetting sql: " + sql + "failed: " + e.getMessage());
		} finally {
			CloudDatabase.closeAll(null, pstmt, conn);
		}
	}

	public boolean insertWebsiteSetting(WebsiteSetting webSetting) {
		String sql;
		int res = 0;

		Connection conn = null;
		PreparedStatement pstmt = null;
		try {

			conn = CloudDatabase.getConnection();
			if (conn == null) {
				return false;
			}

			// Twelve columns and twelve placeholders, which the setObject calls below bind 1 to 12
			// in this same order, so a new column must be added in all three places.
			sql = "INSERT INTO website_setting" + " ("
					+ "TOPIC_ID, "
					+ "FLAG, "
					+ "MESSAGE, "
					+ "OTP_KEY, "
					+ "EXT_MSG, "
					+ "FREQ_CONSTANT, "
					+ "FREQ_APP_ACT, "
					+ "DUR_STAT_LOST, "
					+ "DUR_APN_LOST, "
					+ "ACODE, "
					+ "EVT_LOG_SEND, "
					+ "EVT_LOG_DUR" 
					+ ")"
					+ " VALUES" + "(?,?,?,?,?,?,?,?,?,?,?,?);";

			pstmt = conn.prepareStatement(sql);

			pstmt.setObject(1, webSetting.getTopicId());
			pstmt.setObject(2, webSetting.getFlag());
			pstmt.setObject(3, webSetting.getMessage());
			pstmt.setObject(4, webSetting.getOtpKey());
			pstmt.setObject(5, webSetting.getExtMsg());
			pstmt.setObject(6, webSetting.getFreq_constant());
			pstmt.setObject(7, webSetting.getFreq_app_act());
			pstmt.setObject(8, webSetting.getDur_stat_lost());
			pstmt.setObject(9, webSetting.getDur_apn_lost());
			pstmt.setObject(10, webSetting.getAcode());
			pstmt.setObject(11, webSetting.getEvt_log_send());
			pstmt.setObject(12, webSetting.getEvt_log_dur());

			AppLog.log(AppLog.LEVEL_DETAIL, "insertWebsiteSetting sql");
			res = pstmt.executeUpdate();
			AppLog.log(AppLog.LEVEL_DETAIL, "insertWebsiteSetting done");

		} catch (SQLException e) {
			AppLog.log(AppLog.LEVEL_SEVERE, "insertWebsiteSetting failed: " + e.getMessage());
		} finally {
			CloudDatabase.closeAll(null, pstmt, conn);
		}

		// True when executeUpdate reported the inserted row, and false when no connection was
		// available or an SQLException was caught. A null webSetting throws NullPointerException,
		// which is not caught here.
		return res != 0;
	}
}
