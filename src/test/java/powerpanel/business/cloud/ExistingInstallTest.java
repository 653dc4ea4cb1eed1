/*
 * Builds an old-format database in ./db_cloud by hand, shuts it down, and starts CloudManager with
 * a new database password. It then checks the upgrade: the preference decrypts under SECRET and
 * TOKEN, the login has moved from the device id to the new password, the FCM table is gone, and
 * the newer tables and columns exist. The directory is wiped first so the hand-built files are the
 * only ones present.
 */
package powerpanel.business.cloud;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import powerpanel.business.cloud.database.CloudDatabase;
import powerpanel.business.cloud.database.model.CloudPreference;
import powerpanel.business.cloud.device.CryptoUtils;

/**
 * A database as an older version left it: logged in with the device id, identification encrypted
 * under usn/hmac, without the newer columns, with an FCM_AUTHENTICATION table.
 */
public class ExistingInstallTest {
	/**
	 * The same path that CloudTestSupport.deleteDatabase removes.
	 */
	private static final String URL = "jdbc:hsqldb:file:./db_cloud/filedb.db";
	/** The login the database switches to; it holds double quotes. */
	private static final String DB_PASSWORD = "db-\"login\"-password";

	private static boolean exists(Connection connection, String sql) throws SQLException {
		// True if the query returns at least one row.
		try (ResultSet rs = connection.createStatement().executeQuery(sql)) {
			return rs.next();
		}
	}

	@Test
	void startUpgradesAndReencryptsAnOldDatabase() throws Exception {
		CloudTestSupport.deleteDatabase();
		// The old login used the device id as its password. HSQLDB creates the file database with
		// this user on the first connection.
		try (Connection old = DriverManager.getConnection(URL, CloudTestSupport.DB_ACCOUNT, CloudTestSupport.DB_DEVICE_ID);
				Statement st = old.createStatement()) {
			// Old schema: cloud_preference lacks pid, email, platform and auto_login, and
			// ups_status_record lacks DevLoadPct.
			st.execute("CREATE TABLE cloud_preference (id INTEGER IDENTITY PRIMARY KEY, cloud_enable BOOLEAN NOT NULL,"
					+ " cloud_account VARCHAR(256) NOT NULL, cloud_password VARCHAR(256) NOT NULL, cloud_agree_policy BOOLEAN NOT NULL)");
			st.execute("CREATE TABLE device_information (id INTEGER IDENTITY PRIMARY KEY, model_name VARCHAR(256) NOT NULL,"
					+ " serial_number VARCHAR(256) NOT NULL, firmware_version VARCHAR(256) NOT NULL)");
			st.execute("CREATE TABLE emq_authentication (id INTEGER IDENTITY PRIMARY KEY, account VARCHAR(256) NOT NULL, password VARCHAR(256) NOT NULL)");
			st.execute("CREATE TABLE ups_status_record (id BIGINT IDENTITY PRIMARY KEY, ts BIGINT NOT NULL, DevLoad FLOAT)");
			st.execute("CREATE TABLE FCM_AUTHENTICATION (id INTEGER IDENTITY PRIMARY KEY, token VARCHAR(256))");
			// One existing device row, so the upgrade has to fill new columns on a row that is
			// already there.
			st.execute("INSERT INTO device_information (model_name, serial_number, firmware_version) VALUES ('Old', 'SN-OLD', '0.9')");
			// Encrypted under USN and HMAC, the way the older version stored it.
			st.execute("INSERT INTO cloud_preference (cloud_enable, cloud_account, cloud_password, cloud_agree_policy) VALUES (TRUE, '"
					+ CryptoUtils.encrypt(CloudTestSupport.USN, CloudTestSupport.HMAC, "old@example.com") + "', '"
					+ CryptoUtils.encrypt(CloudTestSupport.USN, CloudTestSupport.HMAC, "old-password") + "', TRUE)");
			// SHUTDOWN closes the database and writes its files, so CloudManager opens it from
			// disk instead of sharing this session.
			st.execute("SHUTDOWN");
		}

		// Started with DB_PASSWORD, which differs from the device-id login the old database was
		// created with.
		CloudManager manager = CloudManager.getInstance("", "", CloudTestSupport.USN, CloudTestSupport.HMAC,
				CloudTestSupport.SECRET, CloudTestSupport.TOKEN, "no-trust-store", CloudTestSupport.DB_ACCOUNT, DB_PASSWORD,
				CloudTestSupport.DB_DEVICE_ID);

		CloudPreference preference = manager.getCloudPreference();
		// Decrypting under SECRET and TOKEN shows that start re-encrypted the old values.
		assertEquals("old@example.com", CryptoUtils.decrypt(CloudTestSupport.SECRET, CloudTestSupport.TOKEN, preference.getAccount()));
		assertEquals("old-password", CryptoUtils.decrypt(CloudTestSupport.SECRET, CloudTestSupport.TOKEN, preference.getPassword()));
		// The missing platform column is filled with -1, and cloud_enable keeps its old TRUE.
		assertEquals(-1, preference.getPlatform());
		assertTrue(preference.isCloudEnable());

		// The old login fails and the new one works, so start changed the password.
		assertThrows(SQLException.class,
				() -> DriverManager.getConnection(URL, CloudTestSupport.DB_ACCOUNT, CloudTestSupport.DB_DEVICE_ID).close());
		DriverManager.getConnection(URL, CloudTestSupport.DB_ACCOUNT, DB_PASSWORD).close();
		try (Connection connection = CloudDatabase.getConnection()) {
			assertFalse(exists(connection, "SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'FCM_AUTHENTICATION'"));
			assertTrue(exists(connection, "SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'BATTERY_REPLACEMENT_DATE_INFORMATION'"));
			assertTrue(exists(connection, "SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'CLOUD_DEVICE_DETAILS_STATUS'"));
			assertTrue(exists(connection, "SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'UPS_STATUS_RECORD' AND COLUMN_NAME = 'DEVLOADPCT'"));
			// The existing row gets 3 as battery_test_result, and os_version is left NULL.
			assertTrue(exists(connection, "SELECT * FROM device_information WHERE battery_test_result = 3 AND os_version IS NULL"));
		}
	}
}
