package stubs;

/*
 * STAND-IN for the cloud MQTT broker: the Moquette broker (a served package that does the broker's
 * work) started on this machine, with an authenticator that accepts only the MQ users the website
 * stand-in issued through /emq/user/read and refuses every other. It records what is published.
 */

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;

public class CloudBrokerStub {
	/** The broker's key for its SSL port; the client opens the same PKCS12 file as its keystore. */
	public static final String KEYSTORE = "stubs/emq-tls.p12";
	public static final String KEYSTORE_PASSWORD = "emq-keystore-pass";
	/** FileHasher's SHA-512 (base64) of KEYSTORE, which the host hands to CloudManager. */
	public static final String KEYSTORE_CHECKSUM = "mzsqzkMGM8A/veG95HQ6+kovm5yHOLm5o5Cw77S/5+wKj2tI1Ds3pnQVorfTpDKE4N2PvE7LsN6Vi7yf0NSiBg==";

	/** Accepts a connection only with an MQ user the website stand-in issued. */
	public static class WebsiteMqUserAuthenticator implements IAuthenticator {
		private final CloudWebsiteStub website;

		public WebsiteMqUserAuthenticator(CloudWebsiteStub website) {
			this.website = website;
		}

		@Override
		public boolean checkValid(String clientId, String username, byte[] password) {
			return username != null && password != null
					&& website.isMqUser(username, new String(password, StandardCharsets.UTF_8));
		}
	}

	private final Server server = new Server();
	/** Each message published to the broker, as {topic, payload}. */
	public final List<String[]> published = new CopyOnWriteArrayList<>();

	public CloudBrokerStub(String host, int port, int sslPort, CloudWebsiteStub website) throws IOException {
		Properties properties = new Properties();
		properties.setProperty("host", host);
		properties.setProperty("port", String.valueOf(port));
		properties.setProperty("ssl_port", String.valueOf(sslPort));
		properties.setProperty("jks_path", KEYSTORE);
		properties.setProperty("key_store_type", "pkcs12");
		properties.setProperty("key_store_password", KEYSTORE_PASSWORD);
		properties.setProperty("key_manager_password", KEYSTORE_PASSWORD);
		properties.setProperty("allow_anonymous", "false");
		properties.setProperty("persistence_enabled", "false");
		properties.setProperty("telemetry_enabled", "false");
		AbstractInterceptHandler recorder = new AbstractInterceptHandler() {
			@Override
			public String getID() {
				return "published-recorder";
			}

			@Override
			public void onSessionLoopError(Throwable error) {
			}

			@Override
			public void onPublish(InterceptPublishMessage message) {
				published.add(new String[] { message.getTopicName(), message.getPayload().toString(StandardCharsets.UTF_8) });
			}
		};
		server.startServer(new MemoryConfig(properties), List.of(recorder), null, new WebsiteMqUserAuthenticator(website), null);
	}

	public void stop() {
		server.stopServer();
	}
}
