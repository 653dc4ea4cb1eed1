/*
 * Manages an in-memory HSQLDB database for the latest messages from the cloud. initialize must run
 * first to store the login once in CloudCredentials. initDatabase then connects with that login,
 * creates the four message tables and closes the connection. openConnection hands further
 * connections to callers, who release them with closeQuietly. One static lock serializes setup and
 * connection opening, and because this is a mem: URL the data lasts only while the JVM runs.
 */
package powerpanel.business.cloud.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import powerpanel.business.cloud.device.AppLog;
import powerpanel.business.cloud.util.CloudCredentials;

public class CloudMemoryDatabase
{
    /**
     * Every connection uses this one URL, so all callers in the process share the same database.
     */
    private static String jdbcUrl = "jdbc:hsqldb:mem:./db_cloud/memdb.db";

    private static Object lock = new Object();

    /**
     * Only the first call stores credentials; once isInit is true, later calls change nothing,
     * even with different values.
     */
    public static void initialize(String account, String deviceId, String password){
        if(!CloudCredentials.isInit){
            CloudCredentials.setCredentials(account, password, deviceId);
        }
    }

    public static void initDatabase() throws SQLException
    {
        synchronized (lock) {
            // Without stored credentials there is no login to connect with, so this is the only
            // failure thrown to the caller; SQL errors below are only logged.
            if(!CloudCredentials.isInit){
                throw new SQLException("value uninitialized");
            }
            Connection conn = null ;
            try
            {
                // Get a connection to database
                String account = CloudCredentials.getAccount();
                String password = CloudCredentials.getPassword();
                conn = DriverManager.getConnection(jdbcUrl, account, password);
                createTables(conn);
                afterTableSetup();
            }
            catch (SQLException ex)
            {
                // Connection or table errors are logged and not rethrown, so the caller sees a
                // normal return.
                AppLog.logException(ex);
            }finally{
                // conn is still null when getConnection failed, so there is nothing to close.
                if(conn != null){
                    try {
                        conn.close();
                    } catch (SQLException e) {
                        AppLog.logException(e);
                    }
                }
            }
        }
    }

    /**
     * Each table is created in its own try block, so a failure on one is logged and the others are
     * still attempted. IF NOT EXISTS keeps existing tables and their rows when setup runs again.
     */
    private static void createTables(Connection conn)
    {
        try {
            Statement stmt = conn.createStatement();
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS emq_active_message (id INTEGER IDENTITY PRIMARY KEY,times INTEGER,hmac VARCHAR(256),dur INTEGER NOT NULL,active BOOLEAN NOT NULL,TS BIGINT);");
            stmt.close();
        } catch (SQLException e) {
            AppLog.logException(e);
        }

        try {
            Statement stmt = conn.createStatement();
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS emq_notify_message (id INTEGER IDENTITY PRIMARY KEY,hmac VARCHAR(256),cmd INTEGER,TS BIGINT,tkn VARCHAR(256));");
            stmt.close();
        } catch (SQLException e) {
            AppLog.logException(e);
        }
        try {
            Statement stmt = conn.createStatement();
            // FROM is an SQL keyword, so the column name is quoted to be used as an identifier.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS emq_battey_test_message (id INTEGER IDENTITY PRIMARY KEY,B_TEST INTEGER,USN VARCHAR(256),hmac VARCHAR(256),DTIME INTEGER,\"FROM\" INTEGER,TS BIGINT);");
            stmt.close();
        } catch (SQLException e) {
            AppLog.logException(e);
        }
        try {
            Statement stmt = conn.createStatement();
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS emq_battey_replacement_date_message (id INTEGER IDENTITY PRIMARY KEY,CMD INTEGER,USN VARCHAR(256),BRD BIGINT,\"FROM\" INTEGER,hmac VARCHAR(256),TS BIGINT,UPDATE_TS BIGINT);");
            stmt.close();
        } catch (SQLException e) {
            AppLog.logException(e);
        }
    }

    private static void afterTableSetup(){

    }

    /**
     * Returns null after logging when the connection fails, so callers must check for null;
     * closing the returned connection is the caller's job.
     */
    public static Connection openConnection()
    {
        Connection conn = null;
        synchronized (lock) {
            try {
                String account = CloudCredentials.getAccount();
                String password = CloudCredentials.getPassword();
                conn = DriverManager.getConnection(jdbcUrl, account, password);
            } catch (SQLException e) {
                AppLog.logException(e);
            }
        }
        return conn;
    }

    /**
     * Closes in reverse order of creation, result set first, and skips any argument that is null.
     */
    public static void closeQuietly(ResultSet set, Statement stmt, Connection connection) {
        try {
            if (set != null) {
                set.close();
            }

            if (stmt != null) {
                stmt.close();
            }

            if (connection != null) {
                connection.close();
            }
        } catch (SQLException ex) {
            AppLog.logException(ex);
        }
    }
}
