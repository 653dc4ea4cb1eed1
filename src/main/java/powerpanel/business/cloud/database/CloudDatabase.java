/*
 * Keeps cloud settings, device data and UPS status records in an embedded HSQLDB file database
 * under ./db_cloud, and re-encrypts its stored secrets when credentials change. Callers first
 * store credentials with initOnce. Until then, updateCredentials, setupDatabase and getConnection
 * throw a SQLException. setupDatabase builds the tables on a first run or patches an existing
 * file, shuts the database down, and then lets Flyway apply migrations. Every login tries the
 * account with the device id first and falls back to the account password, testing each with a
 * throwaway connection. A shared lock makes getConnection wait while updateCredentials runs,
 * because its last step switches the database login to the password.
 */
package powerpanel.business.cloud.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.configuration.FluentConfiguration;

import powerpanel.business.cloud.CloudConfig;
import powerpanel.business.cloud.device.AppLog;
import powerpanel.business.cloud.device.CloudConstants;
import powerpanel.business.cloud.util.CloudCredentials;
import powerpanel.business.cloud.device.Closer;
import powerpanel.business.cloud.device.CryptoUtils;
import powerpanel.business.cloud.device.StringSanitizer;

/**
 * Holds only static state and static methods, so the file URL and the lock below are shared by
 * every caller in the process.
 */
public class CloudDatabase {

    /**
     * The URL is a relative file path, so the database lands in db_cloud under the process working
     * directory. The ./db_cloud existence checks below test that same directory to tell a first
     * run from an upgrade. HSQLDB creates the files on the first connection when they are absent.
     */
    private static String databaseUrl = "jdbc:hsqldb:file:./db_cloud/filedb.db";
    /**
     * Guards updateCredentials and getConnection so that no connection is opened while rows are
     * being rewritten and the database password is changing. setupDatabase does not take this
     * lock.
     */
    private static Object lock = new Object();

    /**
     * Initializes credentials once.
     */
    public static void initOnce(String account, String password, String deviceId) {
        // Only the first call stores credentials. Later calls with other values are ignored while
        // isInit stays set, so every later login keeps using the first account, password and
        // device id.
        if (!CloudCredentials.isInit) {
            CloudCredentials.setCredentials(account, password, deviceId);
        }
    }

    /**
     * Re-encrypts cloud records with new credentials.
     */
    public static void updateCredentials(CloudConfig cloudConfig, String oldKey, String oldSalt, String newKey, String newSalt)
            throws SQLException {
        // The lock is held through the whole rewrite, the password switch and the SHUTDOWN. A
        // concurrent getConnection therefore waits, then tests the login as it stands afterwards.
        synchronized (lock) {
            if (!CloudCredentials.isInit) {
                throw new SQLException("value uninitialized");
            }
            ensureContext(cloudConfig);
            // Re-encrypt sensitive cloud strings when credentials change.
            reencryptCloudRecords(oldKey, oldSalt, newKey, newSalt);
        }
    }

    /**
     * Re-encrypts cloud records when credentials change.
     */
    private static void reencryptCloudRecords(String oldKey, String oldSalt, String newKey, String newSalt) {
        // With no database directory, nothing has been stored yet, so there is nothing to
        // re-encrypt.
        if (!new File("./db_cloud").exists()) {
            return;
        }
        // The outer catch logs, at severe level, a SQLException raised outside the connection
        // block. It returns without rethrowing, so updateCredentials still completes normally.
        try {
            // Goes ahead only while the device id still opens the database. Once the login has
            // been switched to the password, this check fails, and a later credential change
            // leaves the stored values as they are.
            if (!canConnect(CloudCredentials.getAccount(), CloudCredentials.getDeviceId())) {
                return;
            }
            // Both lists come from CloudConstants and act as gates inside reencryptTable: the
            // first names the tables that may be rewritten, the second the columns.
            List<String> preferenceTables = CloudConstants.getPreferenceTables();
            List<String> sensitiveKeys = CloudConstants.getSensitiveKeys();

            Connection connection = null;
            PreparedStatement preparedStatement = null;
            Statement statement = null;
            try {
                // One connection, opened with the device-id login checked just above, serves both
                // table rewrites and the password change.
                connection = DriverManager.getConnection(databaseUrl, CloudCredentials.getAccount(), CloudCredentials.getDeviceId());
                if (connection != null) {
                    // Only the names that also appear in the sensitive-key list are rewritten;
                    // reencryptTable skips the others.
                    String[] preferencePropertyArray = {"CLOUD_ACCOUNT", "CLOUD_PASSWORD", "PID", "EMAIL"};
                    String[] authenticatePropertyArray = {"ACCOUNT", "PASSWORD"};

                    reencryptTable(connection, oldKey, oldSalt, newKey, newSalt, "CLOUD_PREFERENCE",
                        preferencePropertyArray, preferenceTables, sensitiveKeys);
                    reencryptTable(connection, oldKey, oldSalt, newKey, newSalt, "EMQ_AUTHENTICATION",
                        authenticatePropertyArray, preferenceTables, sensitiveKeys);

                    // Switches the database login from the device id to the account password,
                    // after both tables are rewritten on this same connection. From then on, every
                    // canConnect(account, deviceId) check fails and callers fall back to the
                    // password login. SET PASSWORD takes no parameter, so the password is quoted
                    // with its double quotes doubled.
                    preparedStatement = connection.prepareStatement("SET PASSWORD \"" + CloudCredentials.getPassword().replace("\"", "\"\"") + "\"");
                    if (preparedStatement != null) {
                        preparedStatement.execute();
                    }
                    statement = connection.createStatement();
                    if (statement != null) {
                        // SHUTDOWN closes the database and writes its files, so the next
                        // connection reopens it and must log in with the new password.
                        statement.execute("SHUTDOWN");
                    }
                }
            } catch (SQLException e) {
                // A failure in either table rewrite, the password change or the shutdown is only
                // logged and goes no further.
                AppLog.logException(e);
            } finally {
                Closer.closeStatement(preparedStatement);
                Closer.closeStatement(statement);
                Closer.closeConnection(connection);
            }
        } catch (SQLException e) {
            AppLog.log(AppLog.LEVEL_SEVERE, e.getMessage());
        }
    }

    /**
     * Rewrites each row of targetTable, replacing every listed column that passes the
     * sensitive-key check with the result of transformValue, matched on the row's ID. For example,
     * two rows and four listed names, two of them sensitive, give four single-column UPDATEs. The
     * table name and the column names go into the SQL text, and the new value and ID are bound as
     * parameters. Any exception is logged and ends the loop. Rows updated before it keep their new
     * values.
     */
    private static void reencryptTable(Connection connection, String oldKey, String oldSalt, String newKey, String newSalt, String targetTable, String[] propertyArray, List<String> preferenceTables, List<String> sensitiveKeys) {
        if (connection == null) {
            return;
        }
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            // The target table must be accepted by StringSanitizer.listContains against the
            // preference-table list; otherwise the table is left untouched.
            if (!StringSanitizer.listContains(targetTable, preferenceTables)) {
                return;
            }
            preparedStatement = connection.prepareStatement("SELECT * FROM " + targetTable + ";");
            if (preparedStatement != null) {
                resultSet = preparedStatement.executeQuery();
                // Updates run on the same connection while this result set is still open. There is
                // one statement per sensitive column per row, and each is closed straight after
                // use.
                while (resultSet.next()) {
                    // The ID is read as an int and bound to the UPDATE with setLong.
                    int id = resultSet.getInt("ID");
                    for (String propertyName : propertyArray) {
                        if (!StringSanitizer.listContains(propertyName, sensitiveKeys)) {
                            continue;
                        }
                        // A null column value passes through transformValue unchanged and is
                        // written back as null.
                        String value = resultSet.getString(propertyName);
                        String updatedValue = transformValue(oldKey, oldSalt, newKey, newSalt, value);
                        PreparedStatement updateStatement = connection.prepareStatement("UPDATE " + targetTable + " SET " + propertyName + " = ? WHERE ID = ?;");
                        if (updateStatement != null) {
                            updateStatement.setString(1, updatedValue);
                            updateStatement.setLong(2, id);
                            updateStatement.executeUpdate();
                            updateStatement.close();
                            updateStatement = null;
                        }
                    }
                }
                preparedStatement.close();
                preparedStatement = null;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            // Closes the result set on every path, and the query statement when an exception
            // skipped its close above.
            Closer.closeResultSet(resultSet);
            Closer.closeStatement(preparedStatement);
        }
    }

    /**
     * Returns the value encrypted with the new key when it decrypts with the old one, otherwise unchanged.
     */
    private static String transformValue(String oldKey, String oldSalt, String newKey, String newSalt, String value) {
        if (value == null) {
            return value;
        }
        // Only a value that the old key and salt can decrypt is re-encrypted. A value encrypted
        // under oldKey and oldSalt comes back encrypted under newKey and newSalt. Any value the
        // old key cannot decrypt comes back unchanged.
        if (CryptoUtils.canDecrypt(oldKey, oldSalt, value)) {
            return CryptoUtils.encrypt(newKey, newSalt, CryptoUtils.decrypt(oldKey, oldSalt, value));
        }
        if (CryptoUtils.canDecrypt(newKey, newSalt, value)) {
            return value;
        }
        return value;
    }

    /**
     * Initializes the database and runs migrations.
     *
     * @throws SQLException when the credentials are not initialized
     */
    public static void setupDatabase() throws SQLException {

        // Fails before any schema work when initOnce has not stored credentials.
        if (!CloudCredentials.isInit) {
            throw new SQLException("value uninitialized");
        }
        // Create or upgrade tables.
        createOrUpgradeSchema();
        // Apply Flyway migrations.
        migrateSchema();
    }

    /**
     * Creates or updates schema objects for cloud features.
     */
    private static void createOrUpgradeSchema() {

        Connection connection = null;
        Statement statement = null;
        Statement shutdownStatement = null;

        // A missing directory marks a first run. The connection below creates the database with
        // the account and the password as its login, so a database created here never uses the
        // device id.
        if (!new File("./db_cloud").exists()) {
            // Create the database file on first run.
            AppLog.log(AppLog.LEVEL_DETAIL, "database not exist");
            try {
                connection = DriverManager.getConnection(databaseUrl, CloudCredentials.getAccount(), CloudCredentials.getPassword());

                // Use a compressed script file and a small log file.
                statement = connection.createStatement();
                if (statement != null) {
                    // These are HSQLDB file settings: the script file is stored compressed and the
                    // log size limit is set to 5. The upgrade branch applies both again on every
                    // run.
                    statement.execute("SET FILES SCRIPT FORMAT COMPRESSED");
                    statement.execute("SET FILES LOG SIZE 5");
                }

                // Create required tables.
                createTables(connection);

                shutdownStatement = connection.createStatement();

                if (shutdownStatement != null) {
                    // Writes the new tables to the database files before this connection is
                    // closed.
                    shutdownStatement.execute("SHUTDOWN");
                }

                AppLog.logInfo("Cloud database init complete");
            } catch (Exception exception) {
                AppLog.log(AppLog.LEVEL_SEVERE, exception.getMessage());
            } finally {
                try {

                    if (statement != null) {
                        statement.close();
                        statement = null;
                    }
                    if (shutdownStatement != null) {
                        shutdownStatement.close();
                        shutdownStatement = null;
                    }
                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }
                } catch (Exception exception) {
                    AppLog.log(AppLog.LEVEL_SEVERE, exception.getMessage());
                }
            }
        } else {
            // Database exists; only update when needed.
            AppLog.log(AppLog.LEVEL_DETAIL, "database file exist");
            try {
                // Uses the device-id login while it still works. Otherwise it uses the password
                // login, which a first-run creation or updateCredentials sets up.
                if (canConnect(CloudCredentials.getAccount(), CloudCredentials.getDeviceId())) {
                    connection = DriverManager.getConnection(databaseUrl, CloudCredentials.getAccount(), CloudCredentials.getDeviceId());
                } else {
                    connection = DriverManager.getConnection(databaseUrl, CloudCredentials.getAccount(), CloudCredentials.getPassword());
                }
                statement = connection.createStatement();
                if (statement != null) {
                    statement.execute("SET FILES SCRIPT FORMAT COMPRESSED");
                    statement.execute("SET FILES LOG SIZE 5");
                }

                // These three lists are the allow-list that addColumnIfMissing checks before it
                // builds ALTER TABLE text. A new column needs its table, name and full type string
                // added here as well as in the call below; otherwise the column is not added and
                // no error is raised.
                List<String> tableArrayList = new ArrayList<>();
                List<String> columnArrayList = new ArrayList<>();
                List<String> columnTypeArrayList = new ArrayList<>();

                tableArrayList.add("DEVICE_INFORMATION");
                columnArrayList.add("BATTERY_TEST_RESULT");
                columnArrayList.add("BATTERY_TEST_DATE");
                columnArrayList.add("BATTERY_TEST_FROM");
                columnTypeArrayList.add("INTEGER DEFAULT 3 NOT NULL");
                columnTypeArrayList.add("BIGINT DEFAULT 0 NOT NULL");
                columnTypeArrayList.add("INTEGER DEFAULT 0 NOT NULL");
                // Each column has a DEFAULT, so existing rows get a value when the NOT NULL column
                // is added. For example, those rows gain BATTERY_TEST_RESULT 3 and
                // BATTERY_TEST_DATE 0.
                addColumnIfMissing("DEVICE_INFORMATION", "BATTERY_TEST_RESULT",
                        "INTEGER DEFAULT 3 NOT NULL", connection, tableArrayList, columnArrayList, columnTypeArrayList);
                addColumnIfMissing("DEVICE_INFORMATION", "BATTERY_TEST_DATE",
                        "BIGINT DEFAULT 0 NOT NULL", connection, tableArrayList, columnArrayList, columnTypeArrayList);
                addColumnIfMissing("DEVICE_INFORMATION", "BATTERY_TEST_FROM",
                        "INTEGER DEFAULT 0 NOT NULL", connection, tableArrayList, columnArrayList, columnTypeArrayList);

                // Skipped when a table of this name already exists in any schema. The upper-case
                // name matches how HSQLDB lists unquoted identifiers in INFORMATION_SCHEMA.
                createTableIfMissing("BATTERY_REPLACEMENT_DATE_INFORMATION",
                        "CREATE TABLE BATTERY_REPLACEMENT_DATE_INFORMATION"
                        + " (id INTEGER IDENTITY PRIMARY KEY"
                        + ",BATTERY_REPLACEMENT_DATE BIGINT NOT NULL"
                        + ",BATTERY_REPLACEMENT_DATE_FROM INTEGER NOT NULL"
                        + ",BATTERY_REPLACEMENT_DATE_UPDATE_TIME BIGINT NOT NULL"
                        + ",BATTERY_LIFE_MONTH INTEGER NOT NULL);",
                        connection);

                // Removes a table that createTables does not create. A missing table is left
                // alone.
                dropTableIfExists("FCM_AUTHENTICATION", "DROP TABLE FCM_AUTHENTICATION", connection);

                shutdownStatement = connection.createStatement();
                if (shutdownStatement != null) {
                    shutdownStatement.execute("SHUTDOWN");
                }

                AppLog.logInfo("Cloud database update complete");
            } catch (Exception exception) {
                // Any failure, including a connection refused under both logins, is logged and
                // ends the schema work. setupDatabase still goes on to run Flyway.
                AppLog.log(AppLog.LEVEL_SEVERE, exception.getMessage());
            } finally {
                try {
                    if (statement != null) {
                        statement.close();
                        statement = null;
                    }
                    if (shutdownStatement != null) {
                        shutdownStatement.close();
                        shutdownStatement = null;
                    }
                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }
                } catch (Exception exception) {
                    AppLog.log(AppLog.LEVEL_SEVERE, exception.getMessage());
                }
            }
        }
    }

    /**
     * Opens and closes a throwaway connection to test one login, and any SQLException, such as a
     * wrong password, yields false. The second parameter is the login password, for which callers
     * pass either the device id or the account password.
     */
    private static boolean canConnect(String account, String password) {
        Connection connection = null;
        boolean canConnect = false;
        try {
            connection = DriverManager.getConnection(databaseUrl, account, password);
            canConnect = true;
        } catch (SQLException e) {
            canConnect = false;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            } catch (Exception exception) {
                AppLog.log(AppLog.LEVEL_SEVERE, exception.getMessage());
            }
        }
        return canConnect;
    }

    /**
     * Adds a column only when INFORMATION_SCHEMA has no such column in the PUBLIC schema and the
     * table name, column name and type string are each found in their list. exists starts true, so
     * if the lookup cannot run, no ALTER is issued. Names are matched exactly and must be given in
     * the upper case HSQLDB stores.
     */
    private static void addColumnIfMissing(String tableName, String columnName, String columnType, Connection connection, List<String> tableArrayList, List<String> columnArrayList, List<String> columnTypeArrayList) {
        
        if(connection == null){
            return;
        }
        
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            boolean exists = true;
            preparedStatement = connection.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ? AND COLUMN_NAME = ?");
            if (preparedStatement != null) {
                preparedStatement.setString(1, tableName);
                preparedStatement.setString(2, columnName);
                resultSet = preparedStatement.executeQuery();
                if (resultSet != null) {
                    exists = resultSet.next();
                    resultSet.close();
                    resultSet = null;
                }
                preparedStatement.close();
                preparedStatement = null;
            }

            // The list checks are not done pairwise, so any listed table, column and type may be
            // combined. Only values the caller listed can reach the ALTER text.
            if (!exists && listContains(tableName, tableArrayList) && listContains(columnName, columnArrayList) && listContains(columnType, columnTypeArrayList)) {
                preparedStatement = connection.prepareStatement("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType);
                if (preparedStatement != null) {
                    preparedStatement.executeUpdate();
                    preparedStatement.close();
                    preparedStatement = null;
                }
            }
        } catch (Exception exception) {
            AppLog.log(AppLog.LEVEL_SEVERE, exception.getMessage());
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                    resultSet = null;
                }
                if (preparedStatement != null) {
                    preparedStatement.close();
                    preparedStatement = null;
                }
            } catch (Exception exception) {
                AppLog.log(AppLog.LEVEL_SEVERE, exception.getMessage());
            }
        }
    }

    /**
     * Runs createTableSql only when INFORMATION_SCHEMA.TABLES has no row with that name. Unlike
     * the column check, this lookup is not limited to the PUBLIC schema, and exists starting true
     * means a lookup that cannot run creates nothing.
     */
    private static void createTableIfMissing(String tableName, String createTableSql, Connection connection) {
        
        if(connection == null){
            return;
        }
        
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            boolean exists = true;
            preparedStatement = connection.prepareStatement("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?");
            if (preparedStatement != null) {
                preparedStatement.setString(1, tableName);
                resultSet = preparedStatement.executeQuery();
                if (resultSet != null) {
                    exists = resultSet.next();
                    resultSet.close();
                    resultSet = null;
                }
                preparedStatement.close();
                preparedStatement = null;
            }

            if (!exists) {
                preparedStatement = connection.prepareStatement(createTableSql);
                if (preparedStatement != null) {
                    preparedStatement.executeUpdate();
                    preparedStatement.close();
                    preparedStatement = null;
                }
            }
        } catch (Exception exception) {
            AppLog.log(AppLog.LEVEL_SEVERE, exception.getMessage());
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                    resultSet = null;
                }
                if (preparedStatement != null) {
                    preparedStatement.close();
                    preparedStatement = null;
                }
            } catch (Exception exception) {
                AppLog.log(AppLog.LEVEL_SEVERE, exception.getMessage());
            }
        }
    }

    /**
     * Runs dropTableSql only when a table with that name is listed in INFORMATION_SCHEMA.TABLES,
     * in any schema. Errors are logged, not thrown.
     */
    private static void dropTableIfExists(String tableName, String dropTableSql, Connection connection) {
        if(connection == null){
            return;
        }
        
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            boolean exists = true;
            preparedStatement = connection.prepareStatement("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?");
            if (preparedStatement != null) {
                preparedStatement.setString(1, tableName);
                resultSet = preparedStatement.executeQuery();
                if (resultSet != null) {
                    exists = resultSet.next();
                    resultSet.close();
                    resultSet = null;
                }
                preparedStatement.close();
                preparedStatement = null;
            }

            if (exists) {
                preparedStatement = connection.prepareStatement(dropTableSql);
                if (preparedStatement != null) {
                    preparedStatement.executeUpdate();
                    preparedStatement.close();
                    preparedStatement = null;
                }
            }
        } catch (Exception exception) {
            AppLog.log(AppLog.LEVEL_SEVERE, exception.getMessage());
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                    resultSet = null;
                }
                if (preparedStatement != null) {
                    preparedStatement.close();
                    preparedStatement = null;
                }
            } catch (Exception exception) {
                AppLog.log(AppLog.LEVEL_SEVERE, exception.getMessage());
            }
        }
    }

    /**
     * Applies Flyway migrations for the cloud schema.
     */
    private static void migrateSchema() {
        try {
            FluentConfiguration fluentConfiguration = new FluentConfiguration();
            // Migration scripts are read from db/cloudMigration, which Flyway resolves on the
            // classpath when the location has no prefix.
            fluentConfiguration.locations("db/cloudMigration");

            // Uses the same login choice as elsewhere: the device id while it still opens the
            // database, otherwise the account password.
            if (canConnect(CloudCredentials.getAccount(), CloudCredentials.getDeviceId())) {
                fluentConfiguration.dataSource(databaseUrl, CloudCredentials.getAccount(), CloudCredentials.getDeviceId());
            } else {
                fluentConfiguration.dataSource(databaseUrl, CloudCredentials.getAccount(), CloudCredentials.getPassword());
            }

            // Lets Flyway adopt a database that already has tables but no Flyway history table, by
            // recording a baseline instead of failing. Files built by createOrUpgradeSchema are
            // such databases on their first migration.
            fluentConfiguration.baselineOnMigrate(true);
            Flyway flyway = new Flyway(fluentConfiguration);
            // Flyway reports failures with its own unchecked exception, which the catch below does
            // not handle, so those failures reach the caller of setupDatabase.
            flyway.migrate();
            AppLog.logInfo("Cloud migration");
        } catch (SQLException exception) {
            AppLog.logException(exception);
        }
    }
    /**
     * Creates the primary cloud tables if missing.
     */
    private static void createTables(Connection connection) {
        // Each table gets its own try block, so a failure in one is logged and the rest are still
        // attempted. The one statement variable is reused across the blocks.
        Statement statement;
        try {
            statement = connection.createStatement();
            if (statement != null) {
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS cloud_preference"
                        + " ("
                        + "id INTEGER IDENTITY PRIMARY KEY"
                        + ",cloud_enable BOOLEAN NOT NULL"
                        + ",cloud_account VARCHAR(256) NOT NULL"
                        + ",cloud_password VARCHAR(256) NOT NULL"
                        + ",cloud_agree_policy BOOLEAN NOT NULL"
                        + ");");
                statement.close();
            }
        } catch (SQLException exception) {
            AppLog.logException(exception);
        }
        try {
            statement = connection.createStatement();
            if (statement != null) {
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS website_setting"
                        + " ("
                        + "id INTEGER IDENTITY PRIMARY KEY"
                        + ",topic_id VARCHAR(256) NOT NULL"
                        + ",flag BOOLEAN NOT NULL"
                        + ",message VARCHAR(256) NOT NULL"
                        + ",otp_key VARCHAR(256) NOT NULL"
                        + ",ext_msg VARCHAR(256) NOT NULL"
                        + ",freq_constant INTEGER NOT NULL"
                        + ",freq_app_act INTEGER NOT NULL"
                        + ",dur_stat_lost INTEGER NOT NULL"
                        + ",dur_apn_lost INTEGER NOT NULL"
                        + ",acode VARCHAR(256) NOT NULL"
                        + ",evt_log_send VARCHAR(256)"
                        + ",evt_log_dur INTEGER"
                        + ");");
                statement.close();
            }
        } catch (SQLException exception) {
            AppLog.logException(exception);
        }
        try {
            statement = connection.createStatement();
            if (statement != null) {
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS device_information"
                        + " ("
                        + "id INTEGER IDENTITY PRIMARY KEY"
                        + ",model_name VARCHAR(256) NOT NULL"
                        + ",serial_number VARCHAR(256) NOT NULL"
                        + ",firmware_version VARCHAR(256) NOT NULL"
                        + ",battery_test_result INTEGER NOT NULL"
                        + ",battery_test_date BIGINT NOT NULL"
                        + ",battery_test_from INTEGER NOT NULL"
                        + ");");
                List<String> columnArrayList = new ArrayList<>();
                // Reads the column names from the result metadata of a SELECT and lowercases them,
                // so the checks below find the columns whether the table was just created or
                // already existed.
                ResultSetMetaData columnResult = statement.executeQuery("SELECT * FROM device_information").getMetaData();
                for (int i = 1; i <= columnResult.getColumnCount(); i++) {
                    columnArrayList.add(columnResult.getColumnName(i).toLowerCase());
                }
                // These ALTERs run only when an existing device_information table lacks a column,
                // since the CREATE above already defines all three.
                if (!columnArrayList.contains("battery_test_result")) {
                    statement.executeUpdate("ALTER TABLE device_information ADD COLUMN BATTERY_TEST_RESULT INTEGER NOT NULL");
                }
                if (!columnArrayList.contains("battery_test_date")) {
                    statement.executeUpdate("ALTER TABLE device_information ADD COLUMN BATTERY_TEST_DATE BIGINT NOT NULL");
                }
                if (!columnArrayList.contains("battery_test_from")) {
                    statement.executeUpdate("ALTER TABLE device_information ADD COLUMN BATTERY_TEST_FROM INTEGER NOT NULL");
                }
                statement.close();
            }
        } catch (SQLException exception) {
            AppLog.logException(exception);
        }
        try {
            statement = connection.createStatement();
            if (statement != null) {
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS battery_replacement_date_information"
                        + " ("
                        + "id INTEGER IDENTITY PRIMARY KEY"
                        + ",battery_replacement_date BIGINT NOT NULL"
                        + ",battery_replacement_date_from INTEGER NOT NULL"
                        + ",battery_replacement_date_update_time BIGINT NOT NULL"
                        + ",battery_life_month INTEGER NOT NULL"
                        + ");");
                statement.close();
            }
        } catch (SQLException exception) {
            AppLog.logException(exception);
        }
        try {
            statement = connection.createStatement();
            if (statement != null) {
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS emq_authentication"
                        + " ("
                        + "id INTEGER IDENTITY PRIMARY KEY"
                        + ",account VARCHAR(256) NOT NULL"
                        + ",password VARCHAR(256) NOT NULL"
                        + ");");
                statement.close();
            }
        } catch (SQLException exception) {
            AppLog.logException(exception);
        }
        try {
            statement = connection.createStatement();
            if (statement != null) {
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS cloud_device_information"
                        + " ("
                        + "id INTEGER IDENTITY PRIMARY KEY"
                        + ",user_define_device_name VARCHAR(256)"
                        + ");");
                // Inserts one row with an empty device name each time this runs. createTables is
                // called only on the first-run branch, where the table has just been created.
                String sql = "INSERT INTO CLOUD_DEVICE_INFORMATION ("
                        + "USER_DEFINE_DEVICE_NAME"
                        + ")"
                        + "VALUES"
                        + "('');";
                AppLog.log(AppLog.LEVEL_DETAIL, "sql: " + sql);
                statement.executeUpdate(sql);
                statement.close();
            }
        } catch (SQLException exception) {
            AppLog.logException(exception);
        }
        try {
            statement = connection.createStatement();
            if (statement != null) {
                // A wide record table keyed by a BIGINT identity. Only ts, SN, Model, FV, Type and
                // Dev are NOT NULL, so every insert must supply at least those six.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS ups_status_record"
                        + " ("
                        + "id BIGINT IDENTITY PRIMARY KEY"
                        + ",ts BIGINT NOT NULL"
                        + ",tsFormated VARCHAR(256)"
                        + ",InSta INTEGER"
                        + ",InVolt FLOAT"
                        + ",InFreq FLOAT"
                        + ",OutSta INTEGER"
                        + ",OutVolt FLOAT"
                        + ",OutFreq FLOAT"
                        + ",OutCur FLOAT"
                        + ",BatSta INTEGER"
                        + ",BatCap FLOAT"
                        + ",BatRun INTEGER"
                        + ",BatVolt FLOAT"
                        + ",BatWar INTEGER"
                        + ",SysSta INTEGER"
                        + ",SysTemp FLOAT"
                        + ",EnvTemp FLOAT"
                        + ",EnvHumi FLOAT"
                        + ",SN VARCHAR(256) NOT NULL"
                        + ",rFV VARCHAR(256)"
                        + ",rSN VARCHAR(256)"
                        + ",ReDate VARCHAR(256)"
                        + ",LP FLOAT"
                        + ",Model VARCHAR(256) NOT NULL"
                        + ",FV VARCHAR(256) NOT NULL"
                        + ",RatPow FLOAT"
                        + ",VoltRat VARCHAR(256)"
                        + ",WorFreq VARCHAR(256)"
                        + ",upsState INTEGER"
                        + ",Type INTEGER NOT NULL"
                        + ",Event VARCHAR(256)"
                        + ",NclOut VARCHAR(256)"
                        + ",DevOut INTEGER"
                        + ",PowSour INTEGER"
                        + ",Dev INTEGER NOT NULL"
                        + ",DevLoad FLOAT"
                        + ",BatVoltRat FLOAT"
                        + ",lFV VARCHAR(256)"
                        + ",uFV VARCHAR(256)"
                        + ",ExtData VARCHAR(256)"
                        + ");");
                statement.close();
            }
        } catch (SQLException exception) {
            AppLog.logException(exception);
        }
    }

    /**
     * Takes the cloud configuration before credentials are updated; does nothing.
     */
    private static void ensureContext(CloudConfig cloudConfig) {
    }

    /**
     * Returns a new database connection for cloud data.
     */
    public static Connection getConnection() throws SQLException {
        // The check runs before the lock, so a call made before initOnce fails without waiting for
        // an update in progress.
        if (!CloudCredentials.isInit) {
            throw new SQLException("value uninitialized");
        }
        Connection connection = null;
        synchronized (lock) {
            try {
                // Picks the login while holding the lock, so a password switch in
                // updateCredentials cannot happen between the test and the real connection.
                if (canConnect(CloudCredentials.getAccount(), CloudCredentials.getDeviceId())) {
                    connection = DriverManager.getConnection(databaseUrl, CloudCredentials.getAccount(), CloudCredentials.getDeviceId());
                } else {
                    connection = DriverManager.getConnection(databaseUrl, CloudCredentials.getAccount(), CloudCredentials.getPassword());
                }
            } catch (SQLException exception) {
                // When both logins fail, the error is logged and null is returned, so callers must
                // check for null. A returned connection belongs to the caller, who closes it, for
                // example through closeAll.
                AppLog.logException(exception);
            }
        }
        return connection;
    }

    /**
     * Closes JDBC resources safely.
     */
    public static void closeAll(ResultSet resultSet, Statement statement, Connection connection) {
        // Closes in the reverse order of opening: result set, then statement, then connection. Any
        // null argument is skipped.
        try {
            if (resultSet != null) {
                resultSet.close();
            }
            if (statement != null) {
                statement.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException exception) {
            AppLog.logException(exception);
        }
    }

    /**
     * Returns true when the list contains the provided key.
     */
    public static boolean listContains(String target, List<String> propertyArrayList) {
        boolean result = false;
        if (propertyArrayList != null) {
            // Uses List.contains, an exact, case-sensitive match, and a null list yields false, so
            // an unset allow-list rejects every value. For example, "DEVICE_INFORMATION" matches a
            // list holding that name, but "device_information" does not.
            result = propertyArrayList.contains(target);
        }
        return result;
    }
}
