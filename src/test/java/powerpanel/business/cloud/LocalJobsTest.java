/*
 * Starts CloudManager once for the class, from an empty ./db_cloud with empty EMQ credentials. It
 * then checks the schema created in the file and memory databases, stores and reads preferences
 * and local records, and confirms that failed stores give back their connections. All tests share
 * one manager and one database, so rows written by one test stay visible to the others.
 */
package powerpanel.business.cloud;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import powerpanel.business.cloud.database.CloudDatabase;
import powerpanel.business.cloud.database.CloudMemoryDatabase;
import powerpanel.business.cloud.database.model.ActiveMessage;
import powerpanel.business.cloud.database.model.BatteryReplacementDateInformation;
import powerpanel.business.cloud.database.model.CloudPreference;
import powerpanel.business.cloud.database.model.DeviceInformation;
import powerpanel.business.cloud.database.model.NotifyMessage;
import powerpanel.business.cloud.database.model.WebsiteSetting;
import powerpanel.business.cloud.database.service.ActiveMessageService;
import powerpanel.business.cloud.database.service.BatteryReplacementDateInformationService;
import powerpanel.business.cloud.database.service.CloudPreferenceService;
import powerpanel.business.cloud.database.service.DeviceInformationService;
import powerpanel.business.cloud.database.service.WebsiteSettingService;

/**
 * The jobs that stay on this machine: start, preference and local records, with no website or
 * broker answering.
 */
public class LocalJobsTest {
	private static CloudManager manager;

	@BeforeAll
	static void startWithoutDatabase() throws Exception {
		// The directory is removed so start has to create every table itself.
		CloudTestSupport.deleteDatabase();
		manager = CloudTestSupport.start("", "", "no-trust-store");
	}

	/**
	 * Collects TABLE.COLUMN pairs from the PUBLIC schema and closes the connection it was given.
	 * HSQLDB stores unquoted names in upper case, which is why the expected names are upper case.
	 */
	private static Set<String> columns(Connection connection) throws Exception {
		Set<String> columns = new HashSet<>();
		try (ResultSet rs = connection.createStatement().executeQuery(
				"SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC'")) {
			while (rs.next()) {
				columns.add(rs.getString(1) + "." + rs.getString(2));
			}
		}
		connection.close();
		return columns;
	}

	@Test
	void startCreatesEveryTableAndColumnTheDaosUse() throws Exception {
		assertNotNull(manager);
		assertTrue(new File("./db_cloud").isDirectory());
		Set<String> file = columns(CloudDatabase.getConnection());
		// A mix of columns an older schema lacked and columns of newer tables; each name appears
		// in its own failure message.
		for (String column : new String[] { "CLOUD_PREFERENCE.PID", "CLOUD_PREFERENCE.EMAIL",
				"CLOUD_PREFERENCE.PLATFORM", "CLOUD_PREFERENCE.AUTO_LOGIN", "DEVICE_INFORMATION.DEVICE_OS",
				"DEVICE_INFORMATION.OS_VERSION", "DEVICE_INFORMATION.BATTERY_TEST_RESULT", "CLOUD_DEVICE_DETAILS_STATUS.BHI",
				"CLOUD_DEVICE_DETAILS_STATUS.BHI_ENABLE", "CLOUD_DEVICE_DETAILS_STATUS.DCODE", "UPS_STATUS_RECORD.DEVLOADPCT",
				"WEBSITE_SETTING.EVT_LOG_DUR", "BATTERY_REPLACEMENT_DATE_INFORMATION.BATTERY_LIFE_MONTH",
				"CLOUD_DEVICE_INFORMATION.USER_DEFINE_DEVICE_NAME" }) {
			assertTrue(file.contains(column), column);
		}
		Set<String> memory = columns(CloudMemoryDatabase.openConnection());
		for (String column : new String[] { "EMQ_ACTIVE_MESSAGE.DUR", "EMQ_NOTIFY_MESSAGE.TKN",
				"EMQ_BATTEY_TEST_MESSAGE.DTIME", "EMQ_BATTEY_REPLACEMENT_DATE_MESSAGE.UPDATE_TS" }) {
			assertTrue(memory.contains(column), column);
		}
		// No website login has happened, so the otp counts as expired. With empty EMQ credentials
		// and no broker, the connection stays down.
		assertTrue(manager.isOtpExpired());
		assertFalse(manager.isEmqConnected());
	}

	@Test
	void cloudPreferenceIsStoredAndChecked() {
		// An account-login preference with platform -1 and empty-string pid and email.
		CloudPreference account = CloudTestSupport.accountPreference("user@example.com", "secret", true);
		assertTrue(manager.updateCloudPreference(account));
		CloudPreference stored = manager.getCloudPreference();
		// The stored values come back exactly as encrypted by the caller.
		assertEquals(account.getAccount(), stored.getAccount());
		assertEquals(account.getPassword(), stored.getPassword());
		assertEquals(-1, stored.getPlatform());
		assertTrue(stored.isCloudEnable() && stored.isAgreePolicy() && stored.isAutoLogin());
		assertTrue(manager.isCloudPreferenceValid(stored));
		assertFalse(manager.hasEmptyIdentification(stored));
		// an account login with no pid or email is compared with the stored one without failing
		CloudPreference noPid = CloudTestSupport.accountPreference("user@example.com", "secret", true);
		// Equal to the stored preference, so it is unchanged. Null pid and email then differ from
		// the stored empty strings and count as a change.
		assertFalse(new CloudPreferenceService().isPreferenceChanged(noPid));
		noPid.setPid(null);
		noPid.setEmail(null);
		assertTrue(new CloudPreferenceService().isPreferenceChanged(noPid));

		// A social login with platform 2 has no account or password. A pid of one space with an
		// empty email counts as empty identification and makes the preference invalid.
		CloudPreference social = new CloudPreference();
		social.setPlatform(2);
		social.setAccount("");
		social.setPassword("");
		social.setPid(" ");
		social.setEmail("");
		assertFalse(manager.isCloudPreferenceValid(social));
		assertTrue(manager.hasEmptyIdentification(social));
		// Once pid and email are filled in, the same preference is valid and replaces the stored
		// account preference.
		social.setPid("pid-1");
		social.setEmail("social@example.com");
		assertTrue(manager.updateCloudPreference(social));
		CloudPreference storedSocial = manager.getCloudPreference();
		assertEquals(2, storedSocial.getPlatform());
		assertEquals("pid-1", storedSocial.getPid());
		assertTrue(manager.isCloudPreferenceValid(storedSocial));
		assertFalse(manager.hasEmptyIdentification(storedSocial));
	}

	@Test
	void localRecordsAreStored() {
		NotifyMessage message = new NotifyMessage();
		message.setCmd(30);
		message.setHmac("h");
		message.setTs(1234L);
		message.setTkn("tkn-1");
		// cmd, hmac, ts and tkn go into the memory database, and three of them are checked on the
		// way back.
		assertTrue(manager.updateNotifyMessage(message));
		NotifyMessage stored = manager.getNotifyMessage();
		assertEquals(30, stored.getCmd());
		assertEquals("tkn-1", stored.getTkn());
		assertEquals(1234L, stored.getTs());

		BatteryReplacementDateInformation info = new BatteryReplacementDateInformation();
		info.setBatteryReplacementDate(1700000000000L);
		info.setBatteryReplacementDateFrom(1);
		info.setBatteryReplacementDateUpdateTime(1700000001000L);
		info.setBatteryLifeMonth(36);
		// Written through the manager and read back through a new service, so both reach the same
		// table.
		assertTrue(manager.updateBatteryReplacementDateInformation(info));
		BatteryReplacementDateInformation read = new BatteryReplacementDateInformationService()
				.getBatteryReplacementDateInformation();
		assertEquals(1700000000000L, read.getBatteryReplacementDate());
		assertEquals(36, read.getBatteryLifeMonth());
	}

	private static int sessions(Connection connection) throws Exception {
		// try-with-resources on the existing variable closes the passed connection after counting.
		// The count includes that connection, which is the same on both sides of each comparison.
		try (connection; ResultSet rs = connection.createStatement().executeQuery(
				"SELECT COUNT(*) FROM INFORMATION_SCHEMA.SYSTEM_SESSIONS")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void failedStoresCloseTheirConnections() throws Exception {
		int fileSessions = sessions(CloudDatabase.getConnection());
		// A device with no serial number, so the store fails.
		DeviceInformation noSerial = new DeviceInformation();
		noSerial.setModelName("UPS-700");
		noSerial.setFirmwareVersion("1.0");
		assertFalse(new DeviceInformationService().setDeviceInformation(noSerial));
		// An empty WebsiteSetting fails too.
		assertFalse(new WebsiteSettingService().setWebsiteSetting(new WebsiteSetting()));
		// An unchanged count shows each failed store closed the connection it opened.
		assertEquals(fileSessions, sessions(CloudDatabase.getConnection()));

		int memorySessions = sessions(CloudMemoryDatabase.openConnection());
		// An empty ActiveMessage fails in the memory database.
		assertFalse(new ActiveMessageService().setActiveMessage(new ActiveMessage()));
		NotifyMessage longToken = new NotifyMessage();
		// A 300-character token is refused, so updateNotifyMessage returns false.
		longToken.setTkn("t".repeat(300));
		assertFalse(manager.updateNotifyMessage(longToken));
		// The same session check, this time for the memory database.
		assertEquals(memorySessions, sessions(CloudMemoryDatabase.openConnection()));
	}
}
