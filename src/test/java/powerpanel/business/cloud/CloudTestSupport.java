package powerpanel.business.cloud;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import powerpanel.business.cloud.database.model.CloudPreference;
import powerpanel.business.cloud.device.CryptoUtils;
import stubs.CloudWebsiteStub;

/**
 * Starts CloudManager as a host does, with the credentials every test class uses, from a working
 * directory without ./db_cloud.
 */
public class CloudTestSupport {
	/**
	 * USN, HMAC, SECRET and TOKEN are the four key arguments of getInstance. accountPreference
	 * encrypts under SECRET and TOKEN, while ExistingInstallTest writes its old rows under USN and
	 * HMAC.
	 */
	public static final String USN = "usn-3des-key-for-tests-24";
	public static final String HMAC = "hmacIV08";
	public static final String SECRET = "secret-3des-key-tests-24";
	public static final String TOKEN = "tokenIV8";
	/**
	 * The database login passed to getInstance. ExistingInstallTest creates an old database with
	 * DB_DEVICE_ID as its password.
	 */
	public static final String DB_ACCOUNT = "SA_CLOUD";
	public static final String DB_PASSWORD = "db-login-password";
	public static final String DB_DEVICE_ID = "device-id-0001";

	public static final String WEBSITE_KEY = "stand-in-website-hmac-key";
	public static final String EMAIL = "user@example.com";
	public static final String PASSWORD = "user-password";
	public static final String SOCIAL_EMAIL = "social@example.com";
	public static final String SOCIAL_PID = "social-pid-7";
	public static final int SOCIAL_PLATFORM = 3;

	/**
	 * Reloads the resource on every call. A missing file hands load a null stream, and the call
	 * fails.
	 */
	public static String setting(String key) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = CloudTestSupport.class.getClassLoader().getResourceAsStream("cloudConfig.properties")) {
			properties.load(in);
		}
		return properties.getProperty(key);
	}

	/**
	 * Starts the website stand-in on the port of cloudConfig.properties, trusts it, and starts
	 * CloudManager without ./db_cloud.
	 */
	public static CloudWebsiteStub startWithWebsite(long otpLifetimeMs) throws Exception {
		// Runs first so the CloudManager the caller starts afterwards finds no ./db_cloud.
		deleteDatabase();
		// The host setting must be host:port with exactly one colon. For example, "localhost:9443"
		// splits into "localhost" and "9443", giving port 9443.
		int port = Integer.parseInt(setting(CloudConfig.websiteAuthHostKey).split(":")[1]);
		CloudWebsiteStub website = new CloudWebsiteStub(port, WEBSITE_KEY, otpLifetimeMs, EMAIL, PASSWORD, SOCIAL_EMAIL,
				SOCIAL_PID, SOCIAL_PLATFORM);
		// The JDK finds its default trust store under java.home. Pointing java.home at the stub's
		// directory therefore makes the stub's certificate trusted, provided this happens before
		// the default SSL context is first built.
		System.setProperty("java.home", new File(CloudWebsiteStub.TRUST_HOME).getAbsolutePath());
		return website;
	}

	public static void deleteDatabase() throws IOException {
		Path dir = new File("./db_cloud").toPath();
		if (Files.exists(dir)) {
			try (Stream<Path> paths = Files.walk(dir)) {
				// Reverse order puts every file ahead of the directory that holds it, because a
				// directory can be deleted only once it is empty.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	/** Polls the condition every 100 ms for up to ms milliseconds; true once it holds. */
	public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		// With ms = 250, the condition is checked at 0, 100 and 200 ms, with a sleep after each
		// failed check, and then once more by the return. With ms = 0 it is evaluated only once,
		// by the return.
		for (long waited = 0; waited < ms && !condition.getAsBoolean(); waited += 100) {
			Thread.sleep(100);
		}
		// The final check catches a condition that became true during the last sleep.
		return condition.getAsBoolean();
	}

	public static CloudManager start(String emqAccount, String emqPassword, String pid) {
		// Only the EMQ account and password and the seventh argument vary between tests; every
		// other argument is a shared constant.
		return CloudManager.getInstance(emqAccount, emqPassword, USN, HMAC, SECRET, TOKEN, pid, DB_ACCOUNT,
				DB_PASSWORD, DB_DEVICE_ID);
	}

	/** The host stores the identification encrypted under secret and token. */
	public static CloudPreference accountPreference(String account, String password, boolean cloudOn) {
		CloudPreference preference = new CloudPreference();
		preference.setCloudEnable(cloudOn);
		preference.setAgreePolicy(true);
		preference.setAutoLogin(true);
		// -1 is the platform of an account login, which ExistingInstallTest and LocalJobsTest
		// expect to read back.
		preference.setPlatform(-1);
		preference.setAccount(CryptoUtils.encrypt(SECRET, TOKEN, account));
		preference.setPassword(CryptoUtils.encrypt(SECRET, TOKEN, password));
		// Empty strings rather than null: LocalJobsTest shows that null pid and email count as a
		// change against these stored values.
		preference.setPid("");
		preference.setEmail("");
		return preference;
	}
}
