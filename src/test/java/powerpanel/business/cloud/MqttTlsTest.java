/*
 * Checks that the MQTT connection is made over TLS to the broker's SSL port, and only when the
 * keystore's checksum matches. The connection manager is initialised twice with its own config,
 * first with a wrong checksum and then with the right one.
 */
package powerpanel.business.cloud;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Timer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import powerpanel.business.cloud.listener.EmqConnectionManager;
import stubs.CloudBrokerStub;

/**
 * MQTT over TLS to the broker's SSL port, with the keystore given to the connection manager.
 */
public class MqttTlsTest extends WebsiteTestBase {

	@BeforeAll
	static void start() throws Exception {
		startWebsiteAndManager(60_000);
		startBroker();
		// Turns the cloud on, so the publishes below are not dropped before any connection is
		// tried.
		manager.updateCloudPreference(CloudTestSupport.accountPreference(CloudTestSupport.EMAIL, CloudTestSupport.PASSWORD, true));
	}

	private static CloudConfig tlsConfig() throws Exception {
		CloudConfig config = new CloudConfig();
		config.setEmqHost(CloudTestSupport.setting(CloudConfig.emqHostKey));
		// The broker's SSL port is one above its plain port, as startBroker sets it.
		config.setEmqPort(String.valueOf(Integer.parseInt(CloudTestSupport.setting(CloudConfig.emqPortKey)) + 1));
		config.setEmqTlsEnable(true);
		config.setEmqKeystorePath(new File(CloudBrokerStub.KEYSTORE).getAbsolutePath());
		return config;
	}

	@Test
	void publishGoesOverTlsOnlyWithTheKeystoresChecksum() throws Exception {
		EmqConnectionManager emq = EmqConnectionManager.getSharedInstance();
		// With a wrong checksum no SSL context is built, so the publish must fail. The 1 s sleep
		// gives a failed attempt time to happen before the broker is checked for messages.
		emq.init(new Timer(true), tlsConfig(), CloudBrokerStub.KEYSTORE_PASSWORD, "not-the-checksum");
		assertNull(emq.createSslContext());
		manager.handlePublishData(MqttPublishTest.status());
		Thread.sleep(1_000);
		assertFalse(manager.isEmqConnected());
		assertTrue(broker.published.isEmpty());

		// Each init call gets a new daemon timer, so these timers never keep the JVM running.
		emq.init(new Timer(true), tlsConfig(), CloudBrokerStub.KEYSTORE_PASSWORD, CloudBrokerStub.KEYSTORE_CHECKSUM);
		assertNotNull(emq.createSslContext());
		manager.handlePublishData(MqttPublishTest.status());
		assertTrue(CloudTestSupport.waitFor(() -> broker.published.size() == 1, 5_000));
		assertTrue(broker.published.get(0)[0].endsWith("/ppp-" + MqttPublishTest.status().SN + "/pub"));
		assertTrue(manager.isEmqConnected());
	}
}
