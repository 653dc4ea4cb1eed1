/*
 * Checks OTP renewal with a 2 s lifetime. An expired OTP makes the manager log in again with the
 * stored account, and a failed new login marks the device as bound and turns the cloud off.
 */
package powerpanel.business.cloud;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * OTPs that live two seconds: an expired reply makes the client log in again from the stored
 * preference.
 */
public class OtpExpiryTest extends WebsiteTestBase {

	@BeforeAll
	static void start() throws Exception {
		startWebsiteAndManager(2_000);
	}

	@Test
	void expiredOtpIsRenewedByRelogin() throws Exception {
		manager.updateCloudPreference(CloudTestSupport.accountPreference(CloudTestSupport.EMAIL, CloudTestSupport.PASSWORD, true));
		assertTrue(manager.login(CloudTestSupport.EMAIL, CloudTestSupport.PASSWORD));
		String first = manager.getWebsiteSetting().getOtpKey();
		assertFalse(manager.isOtpExpired());
		assertTrue(manager.isCloudReady());

		// 2.5 s is past the 2 s lifetime, so the website now answers this OTP as expired.
		Thread.sleep(2_500);
		assertFalse(manager.isCloudReady());
		// The new login runs asynchronously, so the test polls until the OTP key changes.
		assertTrue(CloudTestSupport.waitFor(() -> !first.equals(manager.getWebsiteSetting().getOtpKey()), 10_000));
		assertFalse(manager.isDeviceBound());

		String second = manager.getWebsiteSetting().getOtpKey();
		// From here the stored password no longer matches, so the next login after expiry fails.
		website.setPassword("changed-on-the-website");
		Thread.sleep(2_500);
		// Called only for its effect: as after the first expiry, this call is what leads to the
		// attempt to log in again.
		manager.isCloudReady();
		assertTrue(CloudTestSupport.waitFor(manager::isDeviceBound, 10_000));
		assertEquals(second, manager.getWebsiteSetting().getOtpKey());
		// A failed new login keeps the old OTP key and turns the cloud off in the stored
		// preference.
		assertFalse(manager.getCloudPreference().isCloudEnable());
	}
}
