package powerpanel.business.cloud;

import org.junit.jupiter.api.AfterAll;

import stubs.CloudWebsiteStub;

/**
 * A test class that runs CloudManager against the website stand-in.
 */
public abstract class WebsiteTestBase {
	protected static CloudWebsiteStub website;
	protected static CloudManager manager;

	protected static void startWebsiteAndManager(long otpLifetimeMs) throws Exception {
		website = CloudTestSupport.startWithWebsite(otpLifetimeMs);
		manager = CloudTestSupport.start("", "", CloudWebsiteStub.TRUST_STORE_PASSWORD);
	}

	@AfterAll
	static void stopWebsite() {
		website.stop();
	}
}
