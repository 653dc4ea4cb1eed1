/*
 * Tests how status data gets from the manager to the broker and how the cloud's messages come
 * back. The tests run in the order set by @Order and share one website server, one broker and one
 * manager, so each test starts from the state the one before it left. The manager logs in with its
 * first publish. A connection closes by itself after about 10 s, so the later tests wait for that
 * before they publish again. The test that sends the cloud's messages uses its own MQTT client,
 * logged in with the same MQ user.
 */
package powerpanel.business.cloud;

import static org.junit.jupiter.api.Assertions.*;
import static powerpanel.business.cloud.CloudTestSupport.waitFor;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import powerpanel.business.cloud.listener.EmqConnectionManager;

/**
 * Publishing the UPS status and taking the cloud's messages through the broker, in the order a
 * host and the cloud do them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class MqttPublishTest extends WebsiteTestBase {
	/**
	 * The serial sent in every status, used both in the device topics and to look the device up on
	 * the website.
	 */
	private static final String SN = "SN-MQ-1";

	@BeforeAll
	static void start() throws Exception {
		// The OTP lifetime is 60 s, long enough that no OTP expires while these tests run. The
		// website has to exist before startBroker, because the broker's authenticator asks it
		// which MQ users are valid.
		startWebsiteAndManager(60_000);
		startBroker();
	}

	/**
	 * Package-visible and static so that MqttTlsTest can publish the same status. The third test
	 * expects BLACKOUT and BATTERY to be sent as 1 in the JSON.
	 */
	static PublishData status() {
		PublishData data = new PublishData();
		data.ts = System.currentTimeMillis();
		data.SN = SN;
		data.Model = "UPS-700";
		data.FV = "3.4";
		data.InSta = PublishData.InputStatus.BLACKOUT;
		data.PowSour = PublishData.PowerSource.BATTERY;
		data.BatCap = 88f;
		return data;
	}

	/**
	 * Builds the device topic. The password account's MQ username is "mq-" plus its acode "1001",
	 * so topic("/pub") is "c/mq-1001/ppp-SN-MQ-1/pub". This matches the topic_id "c/mq-1001" that
	 * the login reply gives.
	 */
	private static String topic(String suffix) {
		return "c/" + website.mqUser()[0] + "/ppp-" + SN + suffix;
	}

	/** The cloud side: another client of the broker, sending to the device's topics. */
	private static void sendFromCloud(String suffix, String json) throws Exception {
		// Opens a new connection for every message, with the fixed client id "cloud-side". It uses
		// the host and port that the broker was started on, and it disconnects right after one
		// AT_LEAST_ONCE publish. The password account's MQ user is used because the broker refuses
		// any user the website did not issue.
		MQTT mqtt = new MQTT();
		mqtt.setHost("tcp://" + CloudTestSupport.setting(CloudConfig.emqHostKey) + ":" + CloudTestSupport.setting(CloudConfig.emqPortKey));
		mqtt.setClientId("cloud-side");
		mqtt.setUserName(website.mqUser()[0]);
		mqtt.setPassword(website.mqUser()[1]);
		BlockingConnection connection = mqtt.blockingConnection();
		connection.connect();
		connection.publish(topic(suffix), json.getBytes(), QoS.AT_LEAST_ONCE, false);
		connection.disconnect();
	}

	/**
	 * A publish with the cloud off, and a null publish with it on, must both do nothing. The 500
	 * ms sleep gives an asynchronous publish time to show up. A null website setting proves that
	 * neither call led to a login.
	 */
	@Test
	@Order(1)
	void nothingIsPublishedWithCloudOffOrNullData() throws Exception {
		manager.updateCloudPreference(CloudTestSupport.accountPreference(CloudTestSupport.EMAIL, CloudTestSupport.PASSWORD, false));
		manager.handlePublishData(status());
		manager.updateCloudPreference(CloudTestSupport.accountPreference(CloudTestSupport.EMAIL, CloudTestSupport.PASSWORD, true));
		manager.handlePublishData(null);
		Thread.sleep(500);
		assertTrue(broker.published.isEmpty());
		assertNull(manager.getWebsiteSetting());
	}

	@Test
	@Order(2)
	void brokerIsReachableWhenBothPortsAccept() throws Exception {
		// The check is true only while both 8883 and 8884 accept connections. The test opens those
		// ports itself, so nothing else on the machine may be listening on them.
		EmqConnectionManager emq = EmqConnectionManager.getSharedInstance();
		assertFalse(emq.checkEmqReachable());
		try (ServerSocket first = new ServerSocket(8883); ServerSocket second = new ServerSocket(8884)) {
			assertTrue(emq.checkEmqReachable());
		}
		try (ServerSocket first = new ServerSocket(8883)) {
			assertFalse(emq.checkEmqReachable());
		}
	}

	@Test
	@Order(3)
	void statusIsPublished() throws Exception {
		// This first real publish makes the manager log in with acode 1001, register the device
		// with the website and connect to the broker. All of this is checked below.
		manager.handlePublishData(status());
		assertTrue(waitFor(() -> !broker.published.isEmpty(), 5_000));
		assertEquals(topic("/pub"), broker.published.get(0)[0]);
		String json = broker.published.get(0)[1];
		assertTrue(json.contains("\"InSta\":1") && json.contains("\"PowSour\":1") && json.contains("\"SN\":\"" + SN + "\""), json);
		assertTrue(manager.isEmqConnected());
		assertTrue(EmqConnectionManager.getSharedInstance().checkEmqReachable());
		assertEquals("UPS-700", website.device(SN).model);
		assertEquals("1001", manager.getWebsiteSetting().getAcode());
	}

	@Test
	@Order(4)
	void cloudMessagesAreTaken() throws Exception {
		// a connection lives about 10 s; the next publish opens a new one and subscribes again
		assertTrue(waitFor(() -> !manager.isEmqConnected(), 15_000));
		manager.handlePublishData(status());
		EmqConnectionManager emq = EmqConnectionManager.getSharedInstance();
		assertTrue(waitFor(() -> emq.isSubscribed() && emq.isTrafficSubscribed(), 5_000));

		// With active true, dur 45 becomes freq_app_act. With active false, as in the next
		// message, dur 120 becomes freq_constant.
		sendFromCloud("/sub", "{\"times\":1,\"hmac\":\"h1\",\"dur\":45,\"active\":true,\"ts\":11}");
		assertTrue(waitFor(() -> manager.getWebsiteSetting().getFreq_app_act() == 45, 3_000));
		assertEquals(45, manager.getActiveMessage().getDur());
		sendFromCloud("/sub", "{\"times\":2,\"hmac\":\"h2\",\"dur\":120,\"active\":false,\"ts\":12}");
		assertTrue(waitFor(() -> manager.getWebsiteSetting().getFreq_constant() == 120, 3_000));

		String testToken = website.issueControlToken(SN);
		// This message names another serial, so it must be ignored. The stored battery-test
		// message therefore has ts 14, not 13.
		sendFromCloud("/btest_sub", "{\"b_test\":0,\"usn\":\"OTHER-SN\",\"hmac\":\"h\",\"from\":1,\"ts\":13,\"tkn\":\"other\"}");
		sendFromCloud("/btest_sub", "{\"b_test\":0,\"usn\":\"" + SN + "\",\"hmac\":\"h\",\"from\":1,\"ts\":14,\"tkn\":\"" + testToken + "\"}");
		assertTrue(waitFor(() -> manager.getBatteryTestMessage() != null, 3_000));
		assertEquals(14L, manager.getBatteryTestMessage().getTs());
		assertEquals(0, manager.getBatteryTestMessage().getDtime());
		assertEquals(testToken, manager.getAccessKey());
		// The token taken from the message goes to the website's control check, which accepts only
		// tokens issued for this account's devices.
		assertTrue(manager.connect(manager.getAccessKey(), 0, 14L));

		String dateToken = website.issueControlToken(SN);
		sendFromCloud("/brd_sub", "{\"cmd\":0,\"usn\":\"" + SN + "\",\"brd\":1700000000000,\"from\":2,\"hmac\":\"h\",\"ts\":15,\"update_ts\":16,\"tkn\":\"" + dateToken + "\"}");
		assertTrue(waitFor(() -> manager.getBatteryReplacementDateMessage() != null, 3_000));
		assertEquals(1700000000000L, manager.getBatteryReplacementDateMessage().getBrd());
		assertEquals(dateToken, manager.getAccessSecret());
		assertTrue(manager.connect(manager.getAccessSecret(), 1, 16L));

		sendFromCloud("/traffic_sub", "{\"cmd\":29,\"hmac\":\"h\",\"ts\":17,\"tkn\":\"t29\"}");
		// The test waits for a notify message and expects the one carrying t30.
		sendFromCloud("/traffic_sub", "{\"cmd\":30,\"hmac\":\"h\",\"ts\":18,\"tkn\":\"t30\"}");
		assertTrue(waitFor(() -> manager.getNotifyMessage() != null, 3_000));
		assertEquals("t30", manager.getNotifyMessage().getTkn());
	}

	@Test
	@Order(5)
	void refusedMqUserIsFetchedAgain() throws Exception {
		// The connection has to have closed first, so that the next publish has to log in to the
		// broker again, now with the renewed password.
		assertTrue(waitFor(() -> !manager.isEmqConnected(), 15_000));
		// From this point the broker refuses the old MQ password. The publish only gets through if
		// the manager fetches its MQ user again.
		website.renewMqPassword();
		int before = broker.published.size();
		manager.handlePublishData(status());
		assertTrue(waitFor(() -> broker.published.size() > before, 5_000));
		assertEquals(topic("/pub"), broker.published.get(broker.published.size() - 1)[0]);
	}

	@Test
	@Order(6)
	void subscribingWhileTheConnectionIsClearedDoesNotHang() throws Exception {
		EmqConnectionManager emq = EmqConnectionManager.getSharedInstance();
		// connectionLock is a private static field, so it is read through reflection, and
		// get(null) is used because the field is static.
		Field field = EmqConnectionManager.class.getDeclaredField("connectionLock");
		field.setAccessible(true);
		Object connectionLock = field.get(null);
		// If subscribe and unsubscribeAll deadlock, the 10 s preemptive timeout fails the test
		// instead of letting it hang.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			Thread subscriber = new Thread(() -> emq.subscribe(SN));
			// as the timer's clearConnection does: the connection lock, then unsubscribeAll
			synchronized (connectionLock) {
				subscriber.start();
				// Waiting for BLOCKED makes sure the subscriber is already waiting on the lock
				// before unsubscribeAll runs while the lock is held.
				assertTrue(waitFor(() -> subscriber.getState() == Thread.State.BLOCKED, 5_000));
				emq.unsubscribeAll();
			}
			subscriber.join();
		});
	}
}
