/*
 * Closes JDBC connections, statements and result sets, ignoring null and logging failures through
 * AppLog instead of throwing, so they fit in finally blocks; nulling the parameter clears only the
 * local copy.
 */
package powerpanel.business.cloud.device;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * 各種CloseクラスをCloseするクラス
 */
public class Closer {
	public static void closeConnection(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
				conn = null;
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	public static void closeStatement(Statement statement) {
		try {
			if (statement != null) {
				statement.close();
				statement = null;
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	public static void closeResultSet(ResultSet resultSet) {
		try {
			if (resultSet != null) {
				resultSet.close();
				resultSet = null;
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}
}
