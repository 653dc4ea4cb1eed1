/*
 * Runs one full session against a local broker and website. It reads host and port settings from
 * cloudConfig.properties, starts both servers, then has CloudManager log in, register a UPS,
 * publish a status, rename the device, fetch its BHI and report a power failure before logging
 * out. Each step prints its result. The order matters because later calls depend on the login and
 * the device registration made before them. The two sleeps give delivery time to finish before the
 * counts are read.
 */
package example;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.LogManager;

import powerpanel.business.cloud.CloudConfig;
import powerpanel.business.cloud.CloudManager;
import powerpanel.business.cloud.CloudWebsiteEvent;
import powerpanel.business.cloud.PublishData;
import powerpanel.business.cloud.database.model.CloudPreference;
import powerpanel.business.cloud.database.model.DeviceInformation;
import powerpanel.business.cloud.database.model.UpsBHIinfo;
import powerpanel.business.cloud.database.model.UpsStatusRecord;
import powerpanel.business.cloud.device.CryptoUtils;
import stubs.CloudBrokerStub;
import stubs.CloudWebsiteStub;

/**
 * The host program's part, run against the stand-ins in stubs/: start, log in, register the UPS,
 * publish its status, name it, read its BHI, report an event and log out.
 */
public class CloudExample {
	private static final String SECRET = "secret-3des-key-tests-24";
	private static final String TOKEN = "tokenIV8";
	private static final String EMAIL = "user@example.com";
	private static final String PASSWORD = "user-password";
	private static final String SN = "SN-EXAMPLE-1";

	public static void main(String[] args) throws Exception {
		// Removes every java.util.logging handler so that only the printed results reach the
		// console.
		LogManager.getLogManager().reset();
		Properties settings = new Properties();
		// The file is read from the classpath; if it is missing, getResourceAsStream yields null
		// and load throws a NullPointerException.
		try (InputStream in = CloudExample.class.getClassLoader().getResourceAsStream("cloudConfig.properties")) {
			settings.load(in);
		}
		int emqPort = Integer.parseInt(settings.getProperty(CloudConfig.emqPortKey));
		// The website port is the text after the first colon of the auth host setting, so a value
		// of localhost:8443 gives 8443.
		CloudWebsiteStub website = new CloudWebsiteStub(Integer.parseInt(settings.getProperty(CloudConfig.websiteAuthHostKey).split(":")[1]),
				"stand-in-website-hmac-key", 600_000, EMAIL, PASSWORD, "social@example.com", "social-pid-7", 3);
		website.setEventLog("1", 600);
		CloudBrokerStub broker = new CloudBrokerStub(settings.getProperty(CloudConfig.emqHostKey), emqPort, emqPort + 1, website);
		// The JDK looks for its default trust store under java.home, so this must be set before
		// CloudManager opens any TLS connection.
		System.setProperty("java.home", new File(CloudWebsiteStub.TRUST_HOME).getAbsolutePath());

		CloudManager cloud = CloudManager.getInstance(CloudBrokerStub.KEYSTORE_PASSWORD, CloudBrokerStub.KEYSTORE_CHECKSUM,
				"usn-3des-key-for-tests-24", "hmacIV08", SECRET, TOKEN, CloudWebsiteStub.TRUST_STORE_PASSWORD, "SA_CLOUD",
				"db-login-password", "device-id-0001");
		CloudPreference preference = new CloudPreference();
		preference.setCloudEnable(true);
		preference.setAgreePolicy(true);
		preference.setAutoLogin(true);
		// -1 selects account-and-password login, which is why pid and email are left blank below.
		preference.setPlatform(-1);
		// The saved account and password are encrypted with the same SECRET and TOKEN that were
		// passed to getInstance.
		preference.setAccount(CryptoUtils.encrypt(SECRET, TOKEN, EMAIL));
		preference.setPassword(CryptoUtils.encrypt(SECRET, TOKEN, PASSWORD));
		preference.setPid("");
		preference.setEmail("");
		cloud.updateCloudPreference(preference);

		System.out.println("login: " + cloud.login(EMAIL, PASSWORD));
		DeviceInformation device = new DeviceInformation();
		device.setModelName("UPS-1500");
		device.setFirmwareVersion("1.2");
		device.setSerialNumber(SN);
		System.out.println("updateDeviceInformation: " + cloud.updateDeviceInformation(device));

		UpsStatusRecord status = new UpsStatusRecord();
		status.ts = System.currentTimeMillis();
		status.SN = SN;
		status.Model = "UPS-1500";
		status.FV = "1.2";
		status.InSta = PublishData.InputStatus.NORMAL;
		status.BatCap = 100f;
		cloud.handlePublishData(status);
		// Gives the publish time to reach the broker before its message count is read.
		Thread.sleep(500);
		System.out.println("handlePublishData: connected " + cloud.isEmqConnected() + ", messages at the broker " + broker.published.size());

		System.out.println("getDeviceName: " + cloud.getDeviceName());
		// getDeviceName is printed before and after this call so the two results can be compared.
		System.out.println("isEnabledFor: " + cloud.isEnabledFor("Server room UPS"));
		System.out.println("getDeviceName: " + cloud.getDeviceName());
		// The website's entry for this serial number gets its BHI values before
		// getUpsBhiInfo(true) asks for them.
		website.device(SN).bhi = 92;
		website.device(SN).bhiEnable = true;
		UpsBHIinfo bhi = cloud.getUpsBhiInfo(true);
		System.out.println("getUpsBhiInfo: BHI " + bhi.getBHI() + ", enabled " + bhi.getBHI_Enable());

		// A status record is stored first so the event reported below has recent records to go
		// with it.
		cloud.addUpsStatusRecord(status);
		cloud.reportWebsiteEvent(CloudWebsiteEvent.EventType.POWER_FAILURE);
		// Waits for the event report to arrive before the website's status log count is read.
		Thread.sleep(1_000);
		System.out.println("reportWebsiteEvent: status logs at the website " + website.statusLogs.size());
		System.out.println("logout: " + cloud.logout());

		broker.stop();
		website.stop();
		// exit ends the JVM even if non-daemon threads are still running.
		System.exit(0);
	}
}
