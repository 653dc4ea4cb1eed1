package stubs;

/*
 * STAND-IN for the cloud website (its auth, device and redirect hosts), which cannot be had here.
 * A small HTTPS server for the tests and the README example: it answers the paths WebsiteHandler
 * builds, keeps the state those calls imply (one password account and one social account, the OTPs
 * it issued, devices, control tokens, MQ users, status logs) and checks what the client computes
 * (password hash, social code, signed requests). It is not the website's code.
 */

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import powerpanel.business.cloud.device.CryptoUtils;
import powerpanel.business.cloud.website.ControlRequest;
import powerpanel.business.cloud.website.MqUserRequest;
import powerpanel.business.cloud.website.OtpRequest;
import powerpanel.business.cloud.website.UpdateRequest;

public class CloudWebsiteStub {
	public static final String KEYSTORE = "stubs/website.p12";
	public static final String KEYSTORE_PASSWORD = "stub-website";
	/** The folder to set as java.home: its lib/security/cacerts trusts the stand-in's certificate. */
	public static final String TRUST_HOME = "stubs/jre";
	public static final String TRUST_STORE_PASSWORD = "stub-truststore";
	private static final int OTP_LENGTH = 32;

	/** An account of the website: a login identity with its devices and its MQ user. */
	public static class Account {
		final String email;
		final String acode;
		final String mqUsername;
		volatile String mqPassword = UUID.randomUUID().toString();
		final Map<String, Device> devices = new ConcurrentHashMap<>();

		Account(String email, String acode) {
			this.email = email;
			this.acode = acode;
			this.mqUsername = "mq-" + acode;
		}
	}

	public static class Device {
		public final String sn;
		public final long dcode;
		public volatile String model;
		public volatile String name;
		public volatile String pid;
		public volatile JsonNode batteryReplacement;
		public volatile int bhi = -1;
		public volatile boolean bhiEnable = false;
		final Set<String> controlTokens = ConcurrentHashMap.newKeySet();

		Device(String sn, long dcode) {
			this.sn = sn;
			this.dcode = dcode;
		}
	}

	private static class Session {
		final Account account;
		volatile long expiresAt;
		volatile long lastTimestamp = -1;

		Session(Account account, long expiresAt) {
			this.account = account;
			this.expiresAt = expiresAt;
		}
	}

	/** A reply that ends a request early. */
	private static class Reply extends Exception {
		final String body;

		Reply(String body) {
			super(body);
			this.body = body;
		}
	}

	private final ObjectMapper mapper = new ObjectMapper();
	private final HttpsServer server;
	private final String hmacKey;
	private final long otpLifetimeMs;
	private volatile String password;
	private final Account account;
	private final Account socialAccount;
	private final String socialPid;
	private final int socialPlatform;
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Map<String, Integer> socialLogins = new ConcurrentHashMap<>();
	private final AtomicLong nextDcode = new AtomicLong(5001);
	private final AtomicLong lastTimestamp = new AtomicLong();
	private volatile String eventLogMask = "0";
	private volatile int eventLogSeconds = 0;
	/** The status logs received on the device host, newest last. */
	public final List<JsonNode> statusLogs = new CopyOnWriteArrayList<>();
	/** Called with each request's path before it is answered. */
	public volatile Consumer<String> onRequest = path -> {
	};

	/**
	 * hmacKey is the key the client's password hash and social code use; OTPs live otpLifetimeMs
	 * unless extended.
	 */
	public CloudWebsiteStub(int port, String hmacKey, long otpLifetimeMs, String email, String password,
			String socialEmail, String socialPid, int socialPlatform) throws Exception {
		this.hmacKey = hmacKey;
		this.otpLifetimeMs = otpLifetimeMs;
		this.password = password;
		this.account = new Account(email, "1001");
		this.socialAccount = new Account(socialEmail, "1002");
		this.socialPid = socialPid;
		this.socialPlatform = socialPlatform;

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** What the login reply gives as evt_log_send (hex mask) and evt_log_dur (seconds). */
	public void setEventLog(String mask, int seconds) {
		this.eventLogMask = mask;
		this.eventLogSeconds = seconds;
	}

	public Device device(String sn) {
		for (Account a : new Account[] { account, socialAccount }) {
			if (a.devices.containsKey(sn)) {
				return a.devices.get(sn);
			}
		}
		return null;
	}

	/** The password account's MQ user as {username, password}, which the cloud side connects with. */
	public String[] mqUser() {
		return new String[] { account.mqUsername, account.mqPassword };
	}

	/** Issues the password account a new MQ password; the old one is refused from then on. */
	public void renewMqPassword() {
		account.mqPassword = UUID.randomUUID().toString();
	}

	/** A control token for the device, as the cloud hands out with its commands. */
	public String issueControlToken(String sn) {
		String token = UUID.randomUUID().toString();
		device(sn).controlTokens.add(token);
		return token;
	}

	/** Gives the OTP a new server timestamp; signed requests are checked against the last one. */
	public long issueTimestamp(String otp) {
		long ts = lastTimestamp.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
		sessions.get(otp).lastTimestamp = ts;
		return ts;
	}

	public boolean isMqUser(String username, String password) {
		for (Account a : new Account[] { account, socialAccount }) {
			if (a.mqUsername.equals(username) && a.mqPassword.equals(password)) {
				return true;
			}
		}
		return false;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String reply;
		try {
			onRequest.accept(path);
			reply = answer(path, exchange.getRequestURI().getRawQuery(), body);
		} catch (Reply r) {
			reply = r.body;
		} catch (Exception e) {
			reply = "{\"result\":false,\"msg\":{\"data\":\"bad request: " + e.getClass().getSimpleName() + "\"}}";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private String answer(String path, String query, String body) throws Exception {
		JsonNode request = body.isEmpty() ? mapper.createObjectNode() : mapper.readTree(body);
		switch (path) {
		case "/LoginAccountWithDeviceInfo": {
			boolean ok = account.email.equals(request.path("account").asText())
					&& CryptoUtils.hmacSha512(password, hmacKey).equals(request.path("password").asText());
			return login(ok ? account : null);
		}
		case "/account/oauth/login": {
			boolean ok = socialAccount.email.equals(request.path("email").asText())
					&& socialPid.equals(request.path("pid").asText())
					&& socialPlatform == request.path("platform").asInt() && isSocialCode(request.path("code").asText());
			return login(ok ? socialAccount : null);
		}
		case "/login/social/sw": {
			Map<String, String> params = new HashMap<>();
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
			JsonNode state = mapper.readTree(Base64.getDecoder().decode(params.get("state")));
			socialLogins.put(state.path("uid").asText(), Integer.valueOf(params.get("platform")));
			return "{\"result\":true}";
		}
		case "/account/oauth/sw/read": {
			if (!socialLogins.containsKey(request.path("uid").asText())) {
				return "{\"result\":false,\"error\":{\"body\":\"the session has not logged in\"}}";
			}
			ObjectNode social = mapper.createObjectNode().put("email", socialAccount.email).put("pid", socialPid)
					.put("platform", socialLogins.get(request.path("uid").asText()));
			ObjectNode reply = mapper.createObjectNode().put("result", true);
			reply.putObject("data").set("socialAccount", social);
			return reply.toString();
		}
		case "/Personal/api/Service/LogoutAccount": {
			String otp = request.path("otp").asText();
			session(otp);
			sessions.remove(otp);
			return "{\"Flag\":true}";
		}
		case "/otp/check": {
			Session session = session(request.path("otp").asText());
			if (request.path("extend").asBoolean()) {
				session.expiresAt = System.currentTimeMillis() + otpLifetimeMs;
			}
			return "{\"result\":true}";
		}
		case "/ts/get": {
			String otp = request.path("otp").asText();
			session(otp);
			return data(mapper.createObjectNode().put("ts", issueTimestamp(otp)));
		}
		case "/emq/user/read": {
			Account a = signed(body, MqUserRequest.class).account;
			return data(mapper.createObjectNode().put("username", a.mqUsername).put("password", a.mqPassword));
		}
		case "/Personal/api/Service/ReadDeviceInforByAccount": {
			ArrayNode list = mapper.createArrayNode();
			for (Device d : session(request.asText()).account.devices.values()) {
				list.addObject().put("deviceSn", d.sn).put("deviceName", d.name).put("model", d.model).put("dcode", d.dcode);
			}
			return list.toString();
		}
		case "/device/add": {
			Account a = session(request.path("otp").asText()).account;
			if (!a.acode.equals(request.path("acode").path("id").asText())) {
				return "{\"result\":false,\"msg\":{\"data\":\"wrong account code\"}}";
			}
			JsonNode info = request.path("deviceInfo");
			Device d = a.devices.computeIfAbsent(info.path("deviceSn").asText(),
					sn -> new Device(sn, nextDcode.getAndIncrement()));
			d.model = info.path("model").asText();
			if (d.name == null) {
				d.name = info.path("deviceName").asText();
			}
			d.pid = request.path("pid").asText();
			d.batteryReplacement = request.path("batteryReplacement");
			return "{\"result\":true}";
		}
		case "/device/read/details": {
			Device d = session(request.path("otp").asText()).account.devices.get(request.path("deviceSn").asText());
			if (d == null) {
				return "{\"result\":false}";
			}
			ObjectNode reply = mapper.createObjectNode().put("result", true);
			ObjectNode msg = reply.putObject("msg").put("dcode", d.dcode);
			msg.putObject("details").put("BHI", d.bhi).put("BHI_Enable", d.bhiEnable).put("dcode", d.dcode);
			return reply.toString();
		}
		case "/device/update": {
			Account a = signed(body, UpdateRequest.class).account;
			for (Device d : a.devices.values()) {
				if (d.dcode == request.path("dcode").asLong()) {
					d.name = request.path("deviceName").asText();
					return "{\"result\":true}";
				}
			}
			return "{\"result\":false}";
		}
		case "/device/ctrl/auth": {
			Account a = signed(body, ControlRequest.class).account;
			for (Device d : a.devices.values()) {
				if (d.controlTokens.contains(request.path("actOtp").asText())) {
					return "{\"result\":true}";
				}
			}
			return "{\"result\":false}";
		}
		case "/status/log/app/add":
			statusLogs.add(request);
			return "{\"result\":true}";
		default:
			return "{\"result\":false,\"msg\":{\"data\":\"no such path\"}}";
		}
	}

	private String login(Account a) {
		ObjectNode setting = mapper.createObjectNode().put("flag", a != null);
		if (a == null) {
			return setting.put("message", "wrong identification").toString();
		}
		String otp = UUID.randomUUID().toString().replace("-", "");
		sessions.put(otp, new Session(a, System.currentTimeMillis() + otpLifetimeMs));
		return setting.put("topic_id", "c/" + a.mqUsername).put("message", "ok").put("otp_key", otp).put("ext_msg", "")
				.put("freq_constant", 60).put("freq_app_act", 10).put("dur_stat_lost", 300).put("dur_apn_lost", 300)
				.put("acode", a.acode).put("evt_log_send", eventLogMask).put("evt_log_dur", eventLogSeconds).toString();
	}

	private boolean isSocialCode(String code) {
		long now = System.currentTimeMillis() / 1000;
		for (long second = now - 5; second <= now + 5; second++) {
			if (CryptoUtils.hmacSha512(String.valueOf(second), hmacKey).toLowerCase().equals(code)) {
				return true;
			}
		}
		return false;
	}

	private Session session(String otp) throws Reply {
		Session session = sessions.get(otp);
		if (session == null) {
			throw new Reply("{\"result\":false,\"Flag\":false,\"msg\":{\"data\":\"otp is invalid\"}}");
		}
		if (session.expiresAt < System.currentTimeMillis()) {
			throw new Reply("{\"result\":false,\"Flag\":false,\"msg\":{\"data\":\"otp is expired\"}}");
		}
		return session;
	}

	/**
	 * A signed request carries the OTP followed by the lowercase HMAC-SHA512 of the request
	 * serialized with the bare OTP, keyed by the last timestamp given to that OTP.
	 */
	private Session signed(String body, Class<? extends OtpRequest> type) throws Exception {
		OtpRequest request = mapper.readValue(body, type);
		String otp = request.getOtp().substring(0, Math.min(OTP_LENGTH, request.getOtp().length()));
		String signature = request.getOtp().substring(otp.length());
		Session session = session(otp);
		request.setOtp(otp);
		String expected = CryptoUtils.hmacSha512(mapper.writeValueAsString(request), String.valueOf(session.lastTimestamp));
		if (!expected.toLowerCase().equals(signature)) {
			throw new Reply("{\"result\":false,\"msg\":{\"data\":\"wrong signature\"}}");
		}
		return session;
	}

	private String data(JsonNode data) {
		ObjectNode reply = mapper.createObjectNode().put("result", true);
		reply.putObject("msg").put("data", data.toString());
		return reply.toString();
	}

	/** The devices of the password account, by SN. */
	public List<Device> devices() {
		return new ArrayList<>(account.devices.values());
	}
}
