/*
 * Keeps one shared MQTT connection through the fusesource callback client, sends device messages
 * over it, and stores replies through the database services. init builds the server URL and every
 * callback from the config, and setCredentials supplies the user name used in every topic and in
 * the login. publish connects on demand, then polls for the connection and retries once.
 * onConnected schedules clearConnection after disconnectAfterMs, so each connection is short-lived
 * and later publishes reconnect. Incoming messages are routed by topic suffix. Connection and
 * subscription state is shared between caller threads and client callbacks and is guarded by three
 * static locks.
 */
package powerpanel.business.cloud.listener;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.json.JsonSanitizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.ExtendedListener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

import powerpanel.business.cloud.CloudConfig;
import powerpanel.business.cloud.device.FileHasher;
import powerpanel.business.cloud.device.AppLog;
import powerpanel.business.cloud.database.model.ActiveMessage;
import powerpanel.business.cloud.database.model.BatteryReplacementDateMessage;
import powerpanel.business.cloud.database.model.BatteryTestMessage;
import powerpanel.business.cloud.database.model.NotifyMessage;
import powerpanel.business.cloud.database.model.WebsiteSetting;
import powerpanel.business.cloud.database.service.ActiveMessageService;
import powerpanel.business.cloud.database.service.BatteryReplacementDateMessageService;
import powerpanel.business.cloud.database.service.BatteryTestMessageService;
import powerpanel.business.cloud.database.service.EmqAuthenticationService;
import powerpanel.business.cloud.database.service.NotifyMessageService;
import powerpanel.business.cloud.database.service.WebsiteSettingService;

/**
 * Singleton with a private constructor; both static accessors return the same lazily created
 * instance.
 */
public class EmqConnectionManager {
	private Timer timer;
	
	private String host;
	private String port;
	private String serverUrl;
	private Boolean tlsEnabled;
	private String keyStorePath;
	
	/**
	 * Topic names are built as topicPrefix + userName + deviceSegment + sn + suffix; for userName
	 * "u1" and sn "123" the subscribe topic is "c/u1/ppp-123/sub".
	 */
	private String topicPrefix = "c/";
	private String deviceSegment = "/ppp-";
	private String publishSuffix = "/pub";
	private String subscribeSuffix = "/sub";
	private String batteryTestSuffix = "/btest_sub";
	private String batteryReplacementSuffix = "/brd_sub";
	private String trafficSuffix = "/traffic_sub";
	
	/**
	 * Filled in by init; createSslContext compares keyStoreChecksum with the SHA-512 of the
	 * keystore file before loading it with keyStorePassword.
	 */
	private String keyStorePassword = "";
	private String keyStoreChecksum = "";
	
	private MQTT mqttClient = null;
	private CallbackConnection callbackConnection = null;
	private ConnectionListener listener = null;
	private Callback<Void> connectCallback = null;
	private Callback<Void> disconnectCallback = null;
	private Callback<byte[]> subscribeCallback = null;
	private Callback<byte[]> trafficSubscribeCallback = null;
	private Callback<Void> unsubscribeCallback = null;
	private Callback<Void> publishCallback = null;
	private Callback<Void> publishRetryCallback = null;

	/**
	 * connectionLock guards connected and the client objects, subscribeLock guards
	 * topicsSubscribed and the topic record, and trafficLock guards trafficSubscribed. When two
	 * are needed, connectionLock is taken first.
	 */
	private static Object connectionLock = new Object();
	private static Object subscribeLock = new Object();
	private static Object trafficLock = new Object();
	private boolean connected = false;
	private boolean topicsSubscribed = false;
	private boolean trafficSubscribed = false; 
	/**
	 * retryIntervalMs is the sleep in retryConnect, and disconnectAfterMs is the delay between
	 * onConnected and the scheduled clearConnection.
	 */
	private final long retryIntervalMs = 3000; //connection failed / disconnected retry interval, in ms
	private final long disconnectAfterMs = 10000; //in ms
	/**
	 * With maxPublishRetries at 1, each pending message gets at most one retry; publishRetryCount
	 * returns to 0 only in clearPendingPublish, after a successful publish.
	 */
	private final int maxPublishRetries = 1;
	private int publishRetryCount = 0;
	/**
	 * Holds the most recent publish so the failure callbacks can resend it; every publish call
	 * overwrites both values.
	 */
	private String pendingTopic = null;
	private String pendingMessage = null;
	/**
	 * Topics sent in subscribe requests; unsubscribeAll uses this list to unsubscribe in a single
	 * call. It stays null until init runs.
	 */
	private List<String> subscribedTopics = null;
	
	private EmqAuthenticationService authenticationService = null;

	private static EmqConnectionManager instance = null;
	private String userName = "";
	private String password = "";
	private boolean callbackCreated = false;
	/**
	 * connectAccepted becomes true on connect success or onConnected. Only a connect failure whose
	 * message names an authorization or bad-credentials refusal sets it back to false.
	 */
	private boolean connectAccepted = false;
	/**
	 * Tokens from the latest matching battery test and replacement date replies, read through the
	 * getters below.
	 */
	private String batteryTestToken = "";
	private String batteryReplacementDateToken = "";

	/**
	 * Returns the shared instance; configuration is applied only by init, which must run before
	 * connect, subscribe or publish.
	 */
	public static EmqConnectionManager getInstance(Timer timer, CloudConfig cloudConfig, String keyStorePassword, String keyStoreChecksum) {
		if (instance == null) {
			instance = new EmqConnectionManager();
		}
		return instance;
	}

	public static EmqConnectionManager getSharedInstance() {
		if (instance == null) {
			instance = new EmqConnectionManager();
		}
		return instance;
	}

	private EmqConnectionManager() {
	}

	/**
	 * Must run before any other call, since it creates the callbacks, the topic record and
	 * serverUrl. Running it again replaces the callbacks and starts an empty topic record.
	 */
	public void init(Timer timer, CloudConfig cloudConfig, String keyStorePassword, String keyStoreChecksum){
		this.timer = timer;

		this.keyStorePassword = keyStorePassword;
		this.keyStoreChecksum = keyStoreChecksum;
		
        String scheme = "tcp";
        this.host = cloudConfig.getEmqHost();
        this.port = cloudConfig.getEmqPort();
        this.tlsEnabled = cloudConfig.getEmqTlsEnable();
        this.keyStorePath = cloudConfig.getEmqKeystorePath();

        if (tlsEnabled != null) {
            if (tlsEnabled == true) {
            	scheme = "tlsv1.2";
            }
        }
        serverUrl = scheme + "://" + this.host + ":" + this.port;
        createCallbacks();
        subscribedTopics = new ArrayList<String>();
        authenticationService = new EmqAuthenticationService();
	}

	/**
	 * The callbacks read the manager's fields when they run, not when they are created, so they
	 * always see the current userName, pending publish and connection.
	 */
	private void createCallbacks() {
		listener = new ConnectionListener() {
			@Override
			public void onPublish(UTF8Buffer topic, Buffer body, Runnable ack) {
				String topicName = topic.toString();
				AppLog.log(AppLog.LEVEL_DETAIL, "listen onPublish");
				String message = new String(body.toByteArray(), StandardCharsets.UTF_8);
				try {
					// JsonSanitizer.sanitize turns the payload into well-formed JSON before
					// Jackson maps it onto the model class.
					ObjectMapper objectMapper = new ObjectMapper();
					// ActiveMessage
					if (topicName.contains(subscribeSuffix)) {
						ActiveMessage activeMessage = objectMapper.readValue(JsonSanitizer.sanitize(message),
								ActiveMessage.class);
						if (activeMessage != null) {
							new ActiveMessageService().setActiveMessage(activeMessage);
							applyActiveMessage(activeMessage);
						}
					}
					// battery test response
					else if (topicName.contains(batteryTestSuffix)) {
						BatteryTestMessage batteryTestMessage = objectMapper.readValue(JsonSanitizer.sanitize(message),
								BatteryTestMessage.class);
						if (batteryTestMessage != null) {
							// A battery test reply is stored only when b_test equals 0 and the
							// topic equals the one rebuilt from the reply's usn, so a reply naming
							// another device is dropped. The token is taken only in that case, and
							// a missing dtime is stored as 0.
							if (batteryTestMessage.getB_test() != null && batteryTestMessage.getB_test().equals(0)) {
								if (batteryTestMessage.getUsn() != null) {
									String topicStr = topicPrefix + userName + deviceSegment
											+ batteryTestMessage.getUsn() + batteryTestSuffix;
									if (topicName.equals(topicStr)) {
										batteryTestToken = batteryTestMessage.getTkn();
										if (batteryTestMessage.getDtime() == null) {
											batteryTestMessage.setDtime(0);
										}
										new BatteryTestMessageService().setBatteryTestMessage(batteryTestMessage);
									}
								}
							}
						}
					}
					// battery replacement date response
					else if (topicName.contains(batteryReplacementSuffix)) {
						BatteryReplacementDateMessage batteryReplacementDateMessage = objectMapper
								.readValue(JsonSanitizer.sanitize(message), BatteryReplacementDateMessage.class);
						if (batteryReplacementDateMessage != null) {
							// Unlike the battery test branch, the replacement date token is taken
							// before any check. The message itself is stored only with a non-null
							// brd, cmd equal to 0 and a topic matching its usn.
							batteryReplacementDateToken = batteryReplacementDateMessage.getTkn();
							if (batteryReplacementDateMessage.getBrd() != null
									&& batteryReplacementDateMessage.getCmd() != null
									&& batteryReplacementDateMessage.getCmd().equals(0)) {
								if (batteryReplacementDateMessage.getUsn() != null) {
									String topicStr = topicPrefix + userName + deviceSegment
											+ batteryReplacementDateMessage.getUsn() + batteryReplacementSuffix;
									if (topicName.equals(topicStr)) {
										new BatteryReplacementDateMessageService()
												.setBatteryReplacementDateMessage(batteryReplacementDateMessage);
									}
								}
							}
						}
					}
					// traffic
					else if (topicName.contains(trafficSuffix)) {
						NotifyMessage trafficMessage = objectMapper.readValue(JsonSanitizer.sanitize(message),
								NotifyMessage.class);
						if (trafficMessage != null) {
							// Only traffic messages whose cmd equals 30 are stored; any other cmd
							// is ignored.
							if (trafficMessage.getCmd() != null
									&& trafficMessage.getCmd().equals(30)) {
								new NotifyMessageService().setNotifyMessage(trafficMessage);
							}
						}
					}
				} catch (JsonParseException ex) {
					AppLog.logException(ex);
				} catch (JsonMappingException ex) {
					AppLog.logException(ex);
				} catch (IOException ex) {
					AppLog.logException(ex);
				} catch (Exception ex) {
					AppLog.logInfo("initCallbacks Unexcepted exception occurred!!");
					AppLog.logException(ex);
				}
				ack.run();
			}

			@Override
			public void onFailure(Throwable value) {
				AppLog.log(AppLog.LEVEL_SEVERE, "emq listen onFailure.");
				AppLog.log(AppLog.LEVEL_SEVERE, value.getMessage());

				clearConnection();
				retryConnect();
			}

			@Override
			public void onDisconnected() {
				synchronized (connectionLock) {
					AppLog.log(AppLog.LEVEL_SEVERE, "emq listen onDisconnected.");
					connected = false;
				}
			}

			@Override
			public void onConnected() {
				synchronized (connectionLock) {
					AppLog.log(AppLog.LEVEL_SEVERE, "emq listen onConnected.");
					connected = true;
					connectAccepted = true;
					AppLog.log(AppLog.LEVEL_DETAIL, "EMQ disconnect after interval(ms) " + disconnectAfterMs);
					
					//schedule disconect after sub / pub
					timer.schedule(new TimerTask() {
					    @Override
					    public void run() {
					    	clearConnection();
					    }
					}, disconnectAfterMs);
				}
			}
		};

		// Success only marks the login accepted; connected is set later by the listener's
		// onConnected.
		connectCallback = new Callback<Void>() {

			public void handleSuccess(Void value) {
				connectAccepted = true;
				AppLog.log(AppLog.LEVEL_DETAIL, "emq connect success");
			}

			public void onFailure(Throwable value) {
				AppLog.log(AppLog.LEVEL_SEVERE, "emq connect failed.");
				if (value != null) {
					AppLog.log(AppLog.LEVEL_SEVERE, "emq connect failed, msg: " + value.getMessage());
					// Example: a failure message containing "CONNECTION_REFUSED_NOT_AUTHORIZED"
					// clears connectAccepted, while a timeout or socket error leaves the earlier
					// value.
					if (value.getMessage() != null && (value.getMessage().contains("CONNECTION_REFUSED_NOT_AUTHORIZED") || value.getMessage().contains("CONNECTION_REFUSED_BAD_USERNAME_OR_PASSWORD"))) {
						connectAccepted = false;
					}
				}
			}

			@Override
			public void onSuccess(Void value) {
				handleSuccess(value);
			}
		};

		// Disconnect results are only logged; state is reset by clearConnection itself, not here.
		disconnectCallback = new Callback<Void>() {

			public void handleSuccess(Void value) {
				AppLog.log(AppLog.LEVEL_DETAIL, "emq disconnect success");
			}

			public void onFailure(Throwable value) {
				AppLog.log(AppLog.LEVEL_SEVERE, "emq disconnect failed, msg: " + value.getMessage());
			}

			@Override
			public void onSuccess(Void value) {
				handleSuccess(value);
			}
		};

		// The flag is set or cleared under subscribeLock, so after a failure the next subscribe
		// call sends the three main topics again.
		subscribeCallback = new Callback<byte[]>() {

			public void handleSuccess(byte[] value) {
				synchronized (subscribeLock) {
					AppLog.log(AppLog.LEVEL_DETAIL, "emq subscribe success");
					if (value != null) {
						AppLog.log(AppLog.LEVEL_DETAIL, "emq subscribe success, bytes: " + Arrays.toString(value));
					}
					topicsSubscribed = true;
				}
			}

			public void onFailure(Throwable value) {
				synchronized (subscribeLock) {
					AppLog.log(AppLog.LEVEL_SEVERE, "emq subscribe failed, msg: " + value.getMessage());
					topicsSubscribed = false;
				}
			}

			@Override
			public void onSuccess(byte[] value) {
				handleSuccess(value);
			}
		};
		
		// Same pattern as the main subscription, tracked separately so the traffic topic is resent
		// on its own after a failure.
		trafficSubscribeCallback = new Callback<byte[]>() {

			public void handleSuccess(byte[] value) {
				synchronized (trafficLock) {
					AppLog.log(AppLog.LEVEL_DETAIL, "emq sss subscribe success");
					if (value != null) {
						AppLog.log(AppLog.LEVEL_DETAIL, "emq sss subscribe success, bytes: " + Arrays.toString(value));
					}
					trafficSubscribed = true;
				}
			}

			public void onFailure(Throwable value) {
				synchronized (trafficLock) {
					AppLog.log(AppLog.LEVEL_SEVERE, "emq sss subscribe failed, msg: " + value.getMessage());
					trafficSubscribed = false;
				}
			}

			@Override
			public void onSuccess(byte[] value) {
				handleSuccess(value);
			}
		};

		// A successful unsubscribe clears both subscription flags, so the next subscribe call
		// sends all four topics again.
		unsubscribeCallback = new Callback<Void>() {

			public void handleSuccess(Void value) {
				synchronized (subscribeLock) {
					AppLog.log(AppLog.LEVEL_DETAIL, "emq unsubscribe success");
					topicsSubscribed = false;
					trafficSubscribed = false;
				}
			}

			public void onFailure(Throwable value) {
				AppLog.log(AppLog.LEVEL_SEVERE, "emq unsubscribe failed, msg: " + value.getMessage());
			}

			@Override
			public void onSuccess(Void value) {
				handleSuccess(value);
			}
		};

		// On failure this resends through publishRetry, which can block this callback's thread for
		// up to 3 s while it polls for the connection.
		publishCallback = new Callback<Void>() {

			public void handleSuccess(Void value) {
				AppLog.log(AppLog.LEVEL_DETAIL, "emq publish success");
				clearPendingPublish();
			}

			public void onFailure(Throwable value) {
				AppLog.log(AppLog.LEVEL_SEVERE, "emq publish failed, msg: " + value.getMessage());

				if (canRetryPublish()) {
					publishRetry(pendingTopic, pendingMessage);
				}
			}

			@Override
			public void onSuccess(Void value) {
				handleSuccess(value);
			}
		};
		
		// After one failed retry publishRetryCount is 1, so canRetryPublish returns false and no
		// further retry starts.
		publishRetryCallback = new Callback<Void>() {

			public void handleSuccess(Void value) {
				AppLog.log(AppLog.LEVEL_DETAIL, "emq publish retry success");
				clearPendingPublish();
			}

			public void onFailure(Throwable value) {
				AppLog.log(AppLog.LEVEL_SEVERE, "emq publish retry failed, msg: " + value.getMessage());

				if (canRetryPublish()) {
					publishRetry(pendingTopic, pendingMessage);
				}
			}

			@Override
			public void onSuccess(Void value) {
				handleSuccess(value);
			}
		};
	}

	/**
	 * Runs under connectionLock and returns at once if already connected. Otherwise it tears down
	 * earlier state, builds a new client with serverUrl, credentials and an optional SSL context,
	 * attaches the listener and starts an asynchronous connect. Success is reported later through
	 * connectCallback and onConnected.
	 */
	private void connect() {
		synchronized (connectionLock) {
			AppLog.log(AppLog.LEVEL_DETAIL, "init emq connection ..");
	
			if (isConnected()) {
				AppLog.log(AppLog.LEVEL_DETAIL, "emq connection has already been established.");
				return;
			}
	
			// Unsubscribes, disconnects and nulls the old client objects before new ones are
			// built.
			clearConnection();
			try {
				mqttClient = new MQTT();
				mqttClient.setHost(serverUrl);
				mqttClient.setReceiveBufferSize(6554);
				mqttClient.setTrafficClass(4);
				mqttClient.setUserName(Buffer.utf8(userName));
				mqttClient.setPassword(Buffer.utf8(password));
				
				// If createSslContext fails it logs and returns null, and that null is what
				// setSslContext receives.
				if (tlsEnabled != null) {
					if (tlsEnabled == true) {
						SSLContext sslContext = createSslContext();
						mqttClient.setSslContext(sslContext);
					}
				}
			} catch (Exception ex) {
				AppLog.logInfo("initConnection Unexcepted exception occurred!!: " + ex.getMessage());
			}
	
			if (callbackConnection != null) {
				callbackConnection.disconnect(disconnectCallback);
			}
			try {
				callbackConnection = mqttClient.callbackConnection();
				callbackCreated = true;
				AppLog.log(AppLog.LEVEL_DETAIL, "mqtt.callbackConnection Success");
			} catch (Exception ex) {
				AppLog.log(AppLog.LEVEL_SEVERE, "mqtt.callbackConnection Failed : " + ex);
			}
			
			try {
				attachListener(listener);
				AppLog.log(AppLog.LEVEL_DETAIL, "connection.listener Success");
			} catch (Exception ex) {
				AppLog.log(AppLog.LEVEL_SEVERE, "connection.listener Failed : " + ex);
				if (callbackConnection == null) {
					AppLog.log(AppLog.LEVEL_SEVERE, "connection is null");
				}
			}
	
			try {
				// connect only starts the handshake; its outcome arrives through connectCallback
				// and the listener.
				callbackConnection.connect(connectCallback);
				AppLog.log(AppLog.LEVEL_DETAIL, "connection.connect Success");
			} catch (Exception ex) {
				AppLog.log(AppLog.LEVEL_SEVERE, "connection.connect Failed : " + ex);
				if (callbackConnection == null) {
					AppLog.log(AppLog.LEVEL_SEVERE, "connection is null");
				}
			}
		}
	}

	/**
	 * An ExtendedListener is attached as-is. Any other listener is wrapped so that the
	 * acknowledging onPublish variant turns the Runnable ack into ack.onSuccess(null).
	 * callbackConnection must already exist.
	 */
	public CallbackConnection attachListener(ConnectionListener connectionListener) {
		if (connectionListener instanceof ExtendedListener) {
			callbackConnection.listener((ExtendedListener) connectionListener);
		} else {
			callbackConnection.listener(new ExtendedListener() {
				public void onPublish(UTF8Buffer topic, Buffer body, final Callback<Callback<Void>> ack) {
					connectionListener.onPublish(topic, body, new Runnable() {
						@Override
						public void run() {
							ack.onSuccess(null);
						}
					});
				}

				public void onPublish(UTF8Buffer topic, Buffer body, Runnable ack) {
					connectionListener.onPublish(topic, body, ack);
				}

				public void onConnected() {
					connectionListener.onConnected();
				}

				public void onDisconnected() {
					connectionListener.onDisconnected();
				}

				public void onFailure(Throwable value) {
					connectionListener.onFailure(value);
				}
			});
		}
		return callbackConnection;
	}

	/**
	 * Opens a plain TCP socket with the given timeout; any exception, such as a refusal, a timeout
	 * or an unknown host, gives false.
	 */
	private boolean isPortReachable(String host, int port, int timeoutMs) {
		AppLog.log(AppLog.LEVEL_DETAIL, "Emq connection check start port: "+port);
	    try (Socket socket = new Socket()) {
	        socket.connect(new InetSocketAddress(host, port), timeoutMs);
	        socket.close();
	        AppLog.log(AppLog.LEVEL_DETAIL, "Emq connection check successfully. port: "+port);
	        return true;
	    } catch (Exception e) {
	    	AppLog.log(AppLog.LEVEL_SEVERE, "Emq connection check failed. port: "+port+": " + e.getMessage());
	        return false;
	    }
	}
	
	/**
	 * Returns true at once when connected. Otherwise both ports 8883 and 8884 must accept a socket
	 * within 2000 ms each; 8884 is tried only if 8883 succeeds, so the check takes at most about 4
	 * s.
	 */
	public boolean checkEmqReachable() {
		if (connected) {
			AppLog.log(AppLog.LEVEL_DETAIL, "Emq connection check: Already connected");
			return true;
		}
		
		int timeout = 2000;
		if (isPortReachable(host, 8883, timeout) && isPortReachable(host, 8884, timeout)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Blocks the calling thread for retryIntervalMs, then calls connect on that same thread,
	 * because the Runnable is run directly rather than started on a new thread. An interrupt is
	 * logged and the retry goes on.
	 */
	private void retryConnect() {
		AppLog.log(AppLog.LEVEL_DETAIL, "retry init emq connection ..");
		try {
			AppLog.log(AppLog.LEVEL_DETAIL, "retry init emq connection after interval(s): " + retryIntervalMs);
			Thread.sleep(retryIntervalMs);
		} catch (InterruptedException ex) {
			AppLog.logException(ex);
		}

		if (isConnected()) {
			AppLog.log(AppLog.LEVEL_DETAIL, "retry init emq connection, emq connection already established.");
			return;
		}

		Runnable connectTask = new Runnable() {
			@Override
			public void run() {
				AppLog.log(AppLog.LEVEL_DETAIL, "retry init emq connection. If failed, emq client would keep trying to connect...");
				connect();
			}
		};
		connectTask.run();
	}

	/**
	 * Under connectionLock it unsubscribes the recorded topics, requests a disconnect and resets
	 * every flag and client reference. unsubscribeAll re-enters connectionLock through isConnected
	 * on the same thread and then takes subscribeLock, which matches the lock order.
	 */
	private void clearConnection() {
		synchronized (connectionLock) {
			AppLog.log(AppLog.LEVEL_DETAIL, "clear emq connection ..");
			if (callbackConnection != null) {
				unsubscribeAll();
				try {
					callbackConnection.disconnect(disconnectCallback);
					AppLog.log(AppLog.LEVEL_DETAIL, "connection.disconnect Success");
				} catch (Exception ex) {
					AppLog.log(AppLog.LEVEL_SEVERE, "connection.disconnect Failed : " + ex);
					if (callbackConnection == null) {
						AppLog.log(AppLog.LEVEL_SEVERE, "connection is null");
					}
				}
			}
			callbackConnection = null;
			connected = false;
			topicsSubscribed = false;
			trafficSubscribed = false;
			mqttClient = null;
		}
	}

	public boolean isConnected() {
		synchronized (connectionLock) {
			return connected;
		}
	}

	public boolean isSubscribed() {
		synchronized (subscribeLock) {
			return topicsSubscribed;
		}
	}
	
	public boolean isTrafficSubscribed() {
		synchronized (trafficLock) {
			return trafficSubscribed;
		}
	}

	/**
	 * Builds four topics for the device: the main, battery test and replacement date topics go in
	 * one subscribe request, and the traffic topic goes in a separate request with its own flag.
	 * Topics are recorded before the request is sent, so a failed request still leaves them for
	 * unsubscribeAll.
	 */
	public void subscribe(String sn) {
		AppLog.log(AppLog.LEVEL_DETAIL, "Try to subscribe EMQ  topics...");
		if (sn == null || sn.isEmpty()) {
			AppLog.log(AppLog.LEVEL_SEVERE, "invalid topic, ignore subscribe");
			return;
		}
		
		String subscribeTopic = topicPrefix + userName + deviceSegment + sn + subscribeSuffix;
		String batteryTestTopic = topicPrefix + userName + deviceSegment + sn + batteryTestSuffix;
		String batteryReplacementTopic = topicPrefix + userName + deviceSegment + sn + batteryReplacementSuffix;
		String trafficTopic = topicPrefix + userName + deviceSegment + sn + trafficSuffix;
		Topic[] topics = { new Topic(subscribeTopic, QoS.AT_MOST_ONCE),
				new Topic(batteryTestTopic, QoS.AT_MOST_ONCE), 
				new Topic(batteryReplacementTopic, QoS.AT_MOST_ONCE)};
		Topic[] trfTopics = { new Topic(trafficTopic, QoS.AT_MOST_ONCE) };
		
		// Read before subscribeLock is taken: clearConnection holds connectionLock while it waits
		// for subscribeLock, so the two locks are always taken in that order.
		boolean isConnected = isConnected();
		synchronized (subscribeLock) {
			if (!isConnected) {
				AppLog.log(AppLog.LEVEL_SEVERE, "Emq server is not connectted, ignore subscribe topic");
			} else if (!isSubscribed()) {
				for (Topic topic : topics) {
					AppLog.log(AppLog.LEVEL_DETAIL, "EMQ subscribe topic");
					recordTopic(topic.name().toString());
				}
				try {
					callbackConnection.subscribe(topics, subscribeCallback);
					AppLog.log(AppLog.LEVEL_DETAIL, "connection.subscribe Success");
				} catch (Exception ex) {
					AppLog.log(AppLog.LEVEL_SEVERE, "connection.subscribe Failed : " + ex);
					if (callbackConnection == null) {
						AppLog.log(AppLog.LEVEL_SEVERE, "connection is null");
					}
				}
			} else {
				AppLog.log(AppLog.LEVEL_DETAIL, "EMQ already subscribe topic");
			}
		}
		
		synchronized (trafficLock) {
			// Connection state is read again here because it may have changed while the main
			// topics were being sent; this takes connectionLock while trafficLock is held.
			if (!isConnected()) {
				AppLog.log(AppLog.LEVEL_SEVERE, "Emq server is not connectted, ignore subscribe topic");
				return;
			}
			
			if (!isTrafficSubscribed()) {
				for (Topic topic : trfTopics) {
					AppLog.log(AppLog.LEVEL_DETAIL, "EMQ trfSubscribe topic");
					recordTopic(topic.name().toString());
				}
				try {
					callbackConnection.subscribe(trfTopics, trafficSubscribeCallback);
					AppLog.log(AppLog.LEVEL_DETAIL, "connection.trfSubscribe Success");
				} catch (Exception ex) {
					AppLog.log(AppLog.LEVEL_SEVERE, "connection.trfSubscribe Failed : " + ex);
					if (callbackConnection == null) {
						AppLog.log(AppLog.LEVEL_SEVERE, "connection trfSubscribe is null");
					}
				}
			} else {
				AppLog.log(AppLog.LEVEL_DETAIL, "EMQ already trfSubscribe topic");
			}
		}
	}

	/**
	 * Appends the topic only if an equal string is not already recorded, so repeated subscribe
	 * calls don't grow the list.
	 */
	private void recordTopic(String topic) {
		boolean exist = false;
		for (String str : subscribedTopics) {
			if (str.equals(topic)) {
				exist = true;
				break;
			}
		}
		if (!exist) {
			AppLog.log(AppLog.LEVEL_DETAIL, "Record EMQ subscribe topic");
			subscribedTopics.add(topic);
		} else {
			AppLog.log(AppLog.LEVEL_DETAIL, "EMQ subscribe topic already in record, topic");
		}
	}

	/**
	 * Returns null for a null or empty list, which unsubscribeAll treats as nothing to
	 * unsubscribe. Topic bytes come from getBytes with the platform default charset.
	 */
	private UTF8Buffer[] toBuffers(List<String> topicList) {
		UTF8Buffer[] buffers = null;
		if (topicList != null && !topicList.isEmpty()) {
			buffers = new UTF8Buffer[topicList.size()];
			for (int i = 0; i < topicList.size(); i++) {
				buffers[i] = new UTF8Buffer(topicList.get(i).getBytes());
			}
		}
		return buffers;
	}

	/**
	 * When not connected it returns and keeps the record. Otherwise it sends one unsubscribe for
	 * every recorded topic and clears the record right away, without waiting for the result.
	 */
	public void unsubscribeAll() {
		AppLog.log(AppLog.LEVEL_DETAIL, "Try to unsubscribe all EMQ  topics...");
		boolean isConnected = isConnected();
		synchronized (subscribeLock) {
			if (!isConnected) {
				AppLog.log(AppLog.LEVEL_SEVERE, "Emq connection is still disconnected, abort unsubscribe all topics.");
				return;
			}
			
			UTF8Buffer[] topics = toBuffers(subscribedTopics);
			if (topics != null) {
				AppLog.log(AppLog.LEVEL_DETAIL, "EMQ unsubscribe all topics.");
				for (UTF8Buffer topic : topics) {
					AppLog.log(AppLog.LEVEL_DETAIL, "EMQ unsubscribe all topics");
				}

				try {
					callbackConnection.unsubscribe(topics, unsubscribeCallback);
				} catch (Exception ex) {
					AppLog.log(AppLog.LEVEL_SEVERE, "connection.unsubscribe Failed : " + ex);
					if (callbackConnection == null) {
						AppLog.log(AppLog.LEVEL_SEVERE, "connection is null");
					}
				}

				AppLog.log(AppLog.LEVEL_DETAIL, "clear EMQ subscribe all topics in recored.");
				subscribedTopics.clear();
			} else {
				AppLog.log(AppLog.LEVEL_DETAIL, "no EMQ subscribe topics in recored.");
			}
		}
	}

	/**
	 * Unsubscribes only the device's main "/sub" topic and drops it from the record; the battery
	 * test, replacement date and traffic topics stay subscribed and recorded. sn is not checked,
	 * so a null sn builds a topic containing "ppp-null".
	 */
	public void unsubscribe(String sn) {
		AppLog.log(AppLog.LEVEL_DETAIL, "Try to unsubscribe EMQ topic...");
		boolean isConnected = isConnected();
		synchronized (subscribeLock) {
			String subscribeTopic = topicPrefix + userName + deviceSegment + sn + subscribeSuffix;
			if (!isConnected) {
				AppLog.log(AppLog.LEVEL_SEVERE, "Emq connection is still disconnected, abort unsubscribe topic");
				return;
			}
			
			UTF8Buffer[] topics = {new UTF8Buffer(subscribeTopic.getBytes())};
			AppLog.log(AppLog.LEVEL_DETAIL, "EMQ unsubscribe topic");
			try {
				callbackConnection.unsubscribe(topics, unsubscribeCallback);
				AppLog.log(AppLog.LEVEL_DETAIL, "connection.unsubscribe Success");
			} catch (Exception ex) {
				AppLog.log(AppLog.LEVEL_SEVERE, "connection.unsubscribe Failed");
				if (callbackConnection == null) {
					AppLog.log(AppLog.LEVEL_SEVERE, "connection is null");
				}
			}
			subscribedTopics.removeIf(str -> str.equals(subscribeTopic));
		}
	}

	/**
	 * Stores the message as pending, then publishes at QoS at most once if connected. If not, it
	 * starts a connection and calls publishRetry, which blocks the caller for up to 3 s while
	 * waiting for onConnected.
	 */
	public void publish(String sn, String message) {
		if (sn == null || sn.isEmpty() || message == null || message.isEmpty()) {
			AppLog.log(AppLog.LEVEL_SEVERE, "invalid topic or message, ignore publish");
			return;
		}
		String publishTopic = topicPrefix + userName + deviceSegment + sn + publishSuffix;

		pendingTopic = publishTopic;
		pendingMessage = message;

		if (isConnected()) {			
			try {
				callbackConnection.publish(publishTopic, message.getBytes(), QoS.AT_MOST_ONCE, false, publishCallback);
			} catch (Exception ex) {
				AppLog.log(AppLog.LEVEL_SEVERE, "connection.publish Failed : " + ex);
				if (callbackConnection == null) {
					AppLog.log(AppLog.LEVEL_SEVERE, "connection is null");
				}
			}
		} else {
			AppLog.log(AppLog.LEVEL_SEVERE, "isConnected is fail, retry");
			connect();
			publishRetry(pendingTopic, pendingMessage);
		}
	}

	/**
	 * True only while a pending topic and message exist and no retry has been used yet.
	 */
	private boolean canRetryPublish() {
		if (pendingTopic != null && pendingMessage != null && publishRetryCount < maxPublishRetries) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Called only after a successful publish or retry; it resets the retry budget for the next
	 * message.
	 */
	private void clearPendingPublish() {
		pendingTopic = null;
		pendingMessage = null;
		publishRetryCount = 0;
	}

	/**
	 * Polls every 200 ms for up to 3000 ms. The loop always sleeps at least once and stops after
	 * 15 sleeps (3000 / 200) or as soon as the connection is up. It then spends the single retry
	 * if one is left.
	 */
	private void publishRetry(String topic, String message) {
		int totalWaitTime = 3000;
		int waitTime = 200;

		do {
			// wait for a while so that the emq server can connect
			try {
				AppLog.log(AppLog.LEVEL_DETAIL, "Wait until emq server connected(ms): " + waitTime);
				Thread.sleep(waitTime);
			} catch (InterruptedException ex) {
				AppLog.logException(ex);
			}
			totalWaitTime = totalWaitTime - waitTime;

		} while (totalWaitTime > 0 && !isConnected());

		if (!isConnected()) {
			AppLog.log(AppLog.LEVEL_SEVERE, "Emq connection is still disconnected, abort publish.");
			return;
		}

		if (topic != null && message != null && publishRetryCount < maxPublishRetries) {
			publishRetryCount++;
			try {
				callbackConnection.publish(topic, message.getBytes(), QoS.AT_MOST_ONCE, false, publishRetryCallback);
			} catch (Exception ex) {
				AppLog.log(AppLog.LEVEL_SEVERE, "connection.publish retry Failed" + ex);
				if (callbackConnection == null) {
					AppLog.log(AppLog.LEVEL_SEVERE, "connection is null");
				}
			}
		}
	}

	/**
	 * An active message stores dur as the frequency used while active, and an inactive one stores
	 * it as the constant frequency. Nothing is saved if there is no stored website setting.
	 */
	private void applyActiveMessage(ActiveMessage activeMessage) {
		WebsiteSettingService websiteSettingService = new WebsiteSettingService();
		WebsiteSetting websiteSetting = websiteSettingService.getWebsiteSetting();
		if (websiteSetting != null) {
			if (activeMessage.getActive()) {
				websiteSetting.setFreq_app_act(activeMessage.getDur());
			} else {
				websiteSetting.setFreq_constant(activeMessage.getDur());
			}
			websiteSettingService.setWebsiteSetting(websiteSetting);
		}
	}

	// load SSL ctx
	public SSLContext createSslContext() {
		// An empty keyStorePath gives a TLS 1.2 context with default key and trust managers.
		// Otherwise the PKCS12 file must match keyStoreChecksum and then serves as both key store
		// and trust store. Any failure, including a null path, is logged and the method returns
		// null.
		try {
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			char[]keyStorePass = keyStorePassword.toCharArray();
			if(!keyStorePath.equals("")) {
				KeyStore ks = KeyStore.getInstance("PKCS12");
				File ksFile = new File(keyStorePath);
				String checksum = FileHasher.sha512File(ksFile);
				if(checksum != null && checksum.equals(keyStoreChecksum)) {
					try (FileInputStream keyStoreStream = new FileInputStream(ksFile)) {
						ks.load(keyStoreStream, keyStorePass);
					}
				} else {
					throw new Exception("mq keystore checksum not matched!!!");
				}
				KeyManagerFactory kmf = KeyManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, keyStorePass);
				TrustManagerFactory tmf = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(ks);
				sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
			} else {
				sslContext.init(null, null, null);
			}
			return sslContext;
	
		} catch (Exception e) {
			AppLog.log(AppLog.LEVEL_SEVERE, "load emq keystore failed: " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Must be set before connect and subscribe, because both the login and every topic name read
	 * userName; topics built under an earlier userName won't match new ones.
	 */
	public void setCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}
	
	/**
	 * Becomes true after the first successful callbackConnection creation and is never reset.
	 */
	public boolean isCallbackCreated() {
		return callbackCreated;
	}
	
	public boolean isConnectAccepted() {
		return connectAccepted;
	}
	
	public String getBatteryTestToken() {
		return batteryTestToken;
	}
	
	public String getBatteryReplacementDateToken() {
		return batteryReplacementDateToken;
	}
}
