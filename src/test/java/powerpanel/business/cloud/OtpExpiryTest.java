package powerpanel.business.cloud;

import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;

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

	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}

	@Test
	void expiredOtpIsRenewedByRelogin() throws Exception {
		manager.updateCloudPreference(CloudTestSupport.accountPreference(CloudTestSupport.EMAIL, CloudTestSupport.PASSWORD, true));
		assertTrue(manager.login(CloudTestSupport.EMAIL, CloudTestSupport.PASSWORD));
		String first = manager.getWebsiteSetting().getOtpKey();
		assertFalse(manager.isOtpExpired());

		Thread.sleep(2_500);
		manager.isCloudReady();
		assertTrue(waitFor(() -> !first.equals(manager.getWebsiteSetting().getOtpKey())));
		assertFalse(manager.isDeviceBound());

		String second = manager.getWebsiteSetting().getOtpKey();
		website.setPassword("changed-on-the-website");
		Thread.sleep(2_500);
		manager.isCloudReady();
		assertTrue(waitFor(manager::isDeviceBound));
		assertEquals(second, manager.getWebsiteSetting().getOtpKey());
		assertFalse(manager.getCloudPreference().isCloudEnable());
	}
}
