/*
 * Base for the test classes: it starts the website server and a manager that uses it, and can also
 * start a broker on the configured host and port. The fields are static and shared by every
 * subclass. @AfterAll stops the website and, if one exists, the broker.
 */
package powerpanel.business.cloud;

import org.junit.jupiter.api.AfterAll;

import stubs.CloudBrokerStub;
import stubs.CloudWebsiteStub;

/**
 * A test class that runs CloudManager against the website stand-in, and the broker where it asks.
 */
public abstract class WebsiteTestBase {
	protected static CloudWebsiteStub website;
	protected static CloudManager manager;
	protected static CloudBrokerStub broker;

	/**
	 * The website starts first. The manager gets the broker keystore's password and checksum and
	 * the trust store password, which it uses for its TLS connections.
	 */
	protected static void startWebsiteAndManager(long otpLifetimeMs) throws Exception {
		website = CloudTestSupport.startWithWebsite(otpLifetimeMs);
		manager = CloudTestSupport.start(CloudBrokerStub.KEYSTORE_PASSWORD, CloudBrokerStub.KEYSTORE_CHECKSUM,
				CloudWebsiteStub.TRUST_STORE_PASSWORD);
	}

	/** The broker on EMQ_HOST and EMQ_PORT of cloudConfig.properties, its SSL port one above. */
	protected static void startBroker() throws Exception {
		// The SSL port is the plain port plus one, which MqttTlsTest relies on.
		int port = Integer.parseInt(CloudTestSupport.setting(CloudConfig.emqPortKey));
		broker = new CloudBrokerStub(CloudTestSupport.setting(CloudConfig.emqHostKey), port, port + 1, website);
	}

	@AfterAll
	static void stopWebsite() {
		website.stop();
		// broker stays null until some class calls startBroker.
		if (broker != null) {
			broker.stop();
		}
	}
}
