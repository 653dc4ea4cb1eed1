/*
 * Checks the account steps in one run: a wrong then a right login, the MQ user check, one signed
 * request made to fail, and logout. The website's setting and the stored preference change from
 * step to step, so the order of the steps matters.
 */
package powerpanel.business.cloud;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import powerpanel.business.cloud.database.model.WebsiteSetting;
import powerpanel.business.cloud.database.service.WebsiteSettingService;

/**
 * Account login, the MQ user fetch, the OTP check and logout against the website stand-in.
 */
public class WebsiteLoginTest extends WebsiteTestBase {

	@BeforeAll
	static void start() throws Exception {
		startWebsiteAndManager(60_000);
	}

	@Test
	void accountJobs() {
		// Before any login the OTP counts as expired and the cloud is not ready.
		assertTrue(manager.isOtpExpired());
		assertFalse(manager.isCloudReady());
		manager.updateCloudPreference(CloudTestSupport.accountPreference(CloudTestSupport.EMAIL, "wrong", true));
		// A wrong password gives false, turns the cloud off and stores no website setting.
		assertFalse(manager.login(CloudTestSupport.EMAIL, "wrong"));
		assertFalse(manager.getCloudPreference().isCloudEnable());
		assertNull(manager.getWebsiteSetting());

		assertTrue(manager.login(CloudTestSupport.EMAIL, CloudTestSupport.PASSWORD));
		WebsiteSetting setting = manager.getWebsiteSetting();
		assertEquals("1001", setting.getAcode());
		assertNotNull(setting.getOtpKey());
		assertFalse(manager.isOtpExpired());
		assertTrue(manager.isCloudReady());

		assertTrue(manager.isLoggedIn());
		// another client takes a new timestamp for the OTP between the client's own and its signed request
		website.onRequest = path -> {
			if (path.equals("/emq/user/read")) {
				website.issueTimestamp(setting.getOtpKey());
			}
		};
		assertFalse(manager.isLoggedIn());
		website.onRequest = path -> {
		};

		assertTrue(manager.logout());
		assertNull(manager.getWebsiteSetting());
		// Puts the old setting back after logout. isLoggedIn then has an OTP to try, one the
		// website has forgotten, and a second logout fails.
		new WebsiteSettingService().setWebsiteSetting(setting);
		assertFalse(manager.isLoggedIn());
		assertFalse(manager.logout());
	}
}
