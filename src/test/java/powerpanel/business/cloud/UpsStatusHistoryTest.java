/*
 * Checks that UPS status records are stored in the database and pruned later. It uses a manager
 * with no website or broker, and writes a website setting itself so the manager has settings to
 * work from. The test waits through the manager timer's first run, about 60 s after start, and
 * expects the older record to be gone.
 */
package powerpanel.business.cloud;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import powerpanel.business.cloud.database.model.UpsStatusRecord;
import powerpanel.business.cloud.database.model.WebsiteSetting;
import powerpanel.business.cloud.database.service.UpsStatusRecordService;
import powerpanel.business.cloud.database.service.WebsiteSettingService;

public class UpsStatusHistoryTest {

	private static UpsStatusRecord record(long ts) {
		UpsStatusRecord record = new UpsStatusRecord();
		record.ts = ts;
		record.SN = "SN-HISTORY";
		record.Model = "Model-1";
		record.FV = "1.0";
		record.InSta = PublishData.InputStatus.UNDER_VOLTAGE;
		record.BatSta = PublishData.BatteryStatus.DISCHARGING;
		record.Type = PublishData.CloudClientType.SERVER;
		record.Dev = PublishData.DeviceType.UPS;
		record.InVolt = 230.5f;
		record.BatRun = 42;
		record.DevLoadPct = 17;
		return record;
	}

	@Test
	void recordsAreStoredAndTheTimerPrunesOldOnes() throws Exception {
		CloudTestSupport.deleteDatabase();
		// With an empty keystore password and checksum no TLS is set up. No website is started, so
		// nothing leaves the machine.
		CloudManager manager = CloudTestSupport.start("", "", "no-trust-store");
		long started = System.currentTimeMillis();

		WebsiteSetting setting = new WebsiteSetting();
		setting.setTopicId("t");
		setting.setFlag(true);
		setting.setMessage("");
		setting.setOtpKey("otp");
		setting.setExtMsg("");
		setting.setFreq_constant(60);
		setting.setFreq_app_act(10);
		setting.setDur_stat_lost(0);
		setting.setDur_apn_lost(0);
		setting.setAcode("7");
		// The test expects, after the timer's first run, that the record 150 s old is gone and the
		// one from the start is kept, with this event-log duration of 90 set.
		setting.setEvt_log_dur(90);
		assertTrue(new WebsiteSettingService().setWebsiteSetting(setting));

		manager.addUpsStatusRecord(record(started - 150_000));
		manager.addUpsStatusRecord(record(started));

		UpsStatusRecordService service = new UpsStatusRecordService();
		// Both records fall inside the 600-length window. They differ only in ts, so either can be
		// checked with get(0).
		List<UpsStatusRecord> recent = service.getUpsStatusRecordWithTimeLength(600);
		assertEquals(2, recent.size());
		UpsStatusRecord read = recent.get(0);
		assertEquals(PublishData.InputStatus.UNDER_VOLTAGE, read.InSta);
		assertEquals(PublishData.BatteryStatus.DISCHARGING, read.BatSta);
		assertEquals(PublishData.CloudClientType.SERVER, read.Type);
		assertEquals(230.5f, read.InVolt);
		assertEquals(42, read.BatRun);
		assertEquals(17, read.DevLoadPct);
		assertEquals("SN-HISTORY", read.SN);

		// the timer's first run is 60 s after the start
		CloudTestSupport.waitFor(() -> service.getUpsStatusRecordWithTimeLength(600).size() != 2,
				75_000 - (System.currentTimeMillis() - started));
		List<UpsStatusRecord> kept = service.getUpsStatusRecordWithTimeLength(600);
		assertEquals(1, kept.size());
		assertEquals(started, kept.get(0).ts);
		// This proves the pruning came from the timer's run at about 60 s, not from an earlier
		// step.
		assertTrue(System.currentTimeMillis() - started >= 59_000);
	}
}
