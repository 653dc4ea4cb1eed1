/*
 * Reads a string column from a JDBC result set, treating the literal text "null" like SQL NULL,
 * and logs any SQLException and returns null instead of throwing.
 */
package powerpanel.business.cloud.database;

import java.sql.ResultSet;
import java.sql.SQLException;

import powerpanel.business.cloud.device.AppLog;

public class SqlResults {

    public static String getNullableString(ResultSet rst, String columnName) {
        String o = null;
        try {
            o = rst.getString(columnName);
            if ("null".equals(o)) {
                o = null;
            }
        } catch (SQLException e) {
            AppLog.logException(e);
        }
        return o;
    }
}
