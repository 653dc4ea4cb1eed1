/*
 * Checks device registration and what follows from it, in order: BHI, device name, control tokens,
 * event reports, a generated id and the two cases where nothing may be sent. Each test relies on
 * the state the previous one left on the website and in the database. Every login reply carries
 * event-log mask "2" with a duration of 600 s.
 */
package powerpanel.business.cloud;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import powerpanel.business.cloud.database.model.BatteryReplacementDateInformation;
import powerpanel.business.cloud.database.model.DeviceInformation;
import powerpanel.business.cloud.database.model.UpsBHIinfo;
import powerpanel.business.cloud.database.model.UpsStatusRecord;
import powerpanel.business.cloud.database.model.WebsiteSetting;
import powerpanel.business.cloud.database.service.CloudDeviceDetailsStatusService;
import powerpanel.business.cloud.database.service.DeviceInformationService;
import powerpanel.business.cloud.database.service.WebsiteSettingService;
import powerpanel.business.cloud.device.DeviceIdGenerator;
import stubs.CloudWebsiteStub;

/**
 * Device registration, details, name, control tokens and event reports, in the order a host does
 * them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class WebsiteDeviceTest extends WebsiteTestBase {
	private static final String SN = "SN-0001";

	@BeforeAll
	static void start() throws Exception {
		startWebsiteAndManager(60_000);
		// The mask goes out as evt_log_send and 600 as evt_log_dur in every login reply. The sixth
		// test relies on this mask letting POWER_RESTORED through and stopping POWER_FAILURE.
		website.setEventLog("2", 600);
		manager.updateCloudPreference(CloudTestSupport.accountPreference(CloudTestSupport.EMAIL, CloudTestSupport.PASSWORD, true));
	}

	private static DeviceInformation device(String sn) {
		DeviceInformation info = new DeviceInformation();
		info.setModelName("UPS-1500");
		info.setFirmwareVersion("2.1");
		info.setSerialNumber(sn);
		info.setDeviceOS("Linux");
		info.setOsVersion("6.1");
		return info;
	}

	@Test
	@Order(1)
	void bhiBeforeAnyDetails() {
		// Before any device details have been read, BHI is -1 and BHI_Enable is false.
		UpsBHIinfo bhi = manager.getUpsBhiInfo(true);
		assertEquals(-1, bhi.getBHI());
		assertFalse(bhi.getBHI_Enable());
	}

	@Test
	@Order(2)
	void deviceIsRegistered() throws Exception {
		assertTrue(manager.login(CloudTestSupport.EMAIL, CloudTestSupport.PASSWORD));
		// an event before any device information is reported without a serial
		manager.reportWebsiteEvent(CloudWebsiteEvent.EventType.POWER_RESTORED);
		assertTrue(CloudTestSupport.waitFor(() -> !website.statusLogs.isEmpty(), 5_000));
		assertFalse(website.statusLogs.get(0).hasNonNull("dsn"));
		website.statusLogs.clear();
		BatteryReplacementDateInformation battery = new BatteryReplacementDateInformation();
		battery.setBatteryReplacementDate(1700000000000L);
		battery.setBatteryReplacementDateFrom(1);
		battery.setBatteryReplacementDateUpdateTime(1700000005000L);
		battery.setBatteryLifeMonth(36);
		// The battery date and the session token are set before the registration below, because
		// the device add request sends them as batteryReplacement and pid.
		manager.updateBatteryReplacementDateInformation(battery);
		manager.setSessionToken("host-pid-9");

		assertTrue(manager.updateDeviceInformation(device(SN)));
		CloudWebsiteStub.Device registered = website.device(SN);
		assertEquals("UPS-1500", registered.model);
		assertEquals("host-pid-9", registered.pid);
		assertEquals(1700000000000L, registered.batteryReplacement.path("brd").asLong());
		assertEquals(36, registered.batteryReplacement.path("brdm").asInt());
		// The dcode that the website assigns (counting from 5001) has to be the same as the one
		// kept in the local database.
		assertEquals(registered.dcode, new CloudDeviceDetailsStatusService().getCloudDeviceDetailsStatus().getDcode());
	}

	@Test
	@Order(3)
	void bhiComesFromTheWebsite() {
		CloudWebsiteStub.Device registered = website.device(SN);
		// Changes the device on the website itself. getUpsBhiInfo(true) must read the new values
		// from there.
		registered.bhi = 87;
		registered.bhiEnable = true;
		UpsBHIinfo bhi = manager.getUpsBhiInfo(true);
		assertEquals(87, bhi.getBHI());
		assertTrue(bhi.getBHI_Enable());
	}

	@Test
	@Order(4)
	void deviceNameIsSynced() {
		// The website gives a new device its name only when the device has none yet. Until the
		// name is set, the model is what the test expects back.
		assertEquals("UPS-1500", manager.getDeviceName());
		// Sends the name as a signed update keyed by dcode. The later rename made on the website
		// shows that getDeviceName reads the name from the website.
		assertTrue(manager.isEnabledFor("Office UPS"));
		assertEquals("Office UPS", website.device(SN).name);
		assertEquals("Office UPS", manager.getDeviceName());
		website.device(SN).name = "Renamed on the cloud";
		assertEquals("Renamed on the cloud", manager.getDeviceName());
	}

	@Test
	@Order(5)
	void controlTokensAreVerified() {
		String token = website.issueControlToken(SN);
		// The website accepts a token that was issued for any device of the account, and rejects a
		// token that was never issued.
		assertTrue(manager.connect(token, 1, System.currentTimeMillis()));
		assertFalse(manager.connect("not-issued", 1, System.currentTimeMillis()));
	}

	@Test
	@Order(6)
	void eventReportsSendRecentRecords() throws Exception {
		UpsStatusRecord record = new UpsStatusRecord();
		record.ts = System.currentTimeMillis();
		record.SN = SN;
		record.Model = "UPS-1500";
		record.FV = "2.1";
		record.BatCap = 93f;
		// The status log sent with the next event carries this record, so BatCap 93 shows up in
		// the report.
		manager.addUpsStatusRecord(record);

		manager.reportWebsiteEvent(CloudWebsiteEvent.EventType.POWER_RESTORED);
		assertTrue(CloudTestSupport.waitFor(() -> !website.statusLogs.isEmpty(), 5_000));
		assertEquals(1, website.statusLogs.size());
		assertEquals(SN, website.statusLogs.get(0).path("dsn").asText());
		assertEquals(93, website.statusLogs.get(0).path("logs").get(0).path("BatCap").asInt());

		manager.reportWebsiteEvent(CloudWebsiteEvent.EventType.POWER_FAILURE);
		// The sleep gives a report time to arrive. The count stays at 1 because the mask stops
		// this event.
		Thread.sleep(1_000);
		assertEquals(1, website.statusLogs.size());
	}

	@Test
	@Order(7)
	void withoutSerialTheGeneratedOneIsRegistered() {
		// With an empty serial, the id built from acode "1001" and the model is registered
		// instead.
		assertTrue(manager.updateDeviceInformation(device("")));
		assertNotNull(website.device(DeviceIdGenerator.generateId("1001", "UPS-1500")));
		// the same info again, both sides without a serial, is not a change
		assertFalse(new DeviceInformationService().isDeviceInfoChanged(device("")));
	}

	@Test
	@Order(8)
	void nothingIsSentWithCloudOff() {
		// With the cloud off, updates and the rename return false and the website's device count
		// stays the same.
		manager.updateCloudPreference(CloudTestSupport.accountPreference(CloudTestSupport.EMAIL, CloudTestSupport.PASSWORD, false));
		int devices = website.devices().size();
		assertFalse(manager.updateDeviceInformation(device("SN-OFF")));
		assertFalse(manager.isEnabledFor("Not sent"));
		assertEquals(devices, website.devices().size());
		assertNull(website.device("SN-OFF"));
	}

	@Test
	@Order(9)
	void withoutAnAccountCodeNothingIsRegistered() {
		manager.updateCloudPreference(CloudTestSupport.accountPreference(CloudTestSupport.EMAIL, CloudTestSupport.PASSWORD, true));
		WebsiteSetting setting = manager.getWebsiteSetting();
		setting.setAcode("");
		new WebsiteSettingService().setWebsiteSetting(setting);
		// With an empty acode the call still returns true, but the device must not reach the
		// website.
		assertTrue(manager.updateDeviceInformation(device("SN-NO-CODE")));
		assertNull(website.device("SN-NO-CODE"));
	}
}
