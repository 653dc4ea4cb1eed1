package powerpanel.business.cloud;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import powerpanel.business.cloud.database.model.CloudPreference;
import powerpanel.business.cloud.device.CryptoUtils;

/**
 * Starts CloudManager as a host does, with the credentials every test class uses, from a working
 * directory without ./db_cloud.
 */
public class CloudTestSupport {
	public static final String USN = "usn-3des-key-for-tests-24";
	public static final String HMAC = "hmacIV08";
	public static final String SECRET = "secret-3des-key-tests-24";
	public static final String TOKEN = "tokenIV8";
	public static final String DB_ACCOUNT = "SA_CLOUD";
	public static final String DB_PASSWORD = "db-login-password";
	public static final String DB_DEVICE_ID = "device-id-0001";

	public static void deleteDatabase() throws IOException {
		Path dir = new File("./db_cloud").toPath();
		if (Files.exists(dir)) {
			try (Stream<Path> paths = Files.walk(dir)) {
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	public static CloudManager start(String emqAccount, String emqPassword, String pid) {
		return CloudManager.getInstance(emqAccount, emqPassword, USN, HMAC, SECRET, TOKEN, pid, DB_ACCOUNT,
				DB_PASSWORD, DB_DEVICE_ID);
	}

	/** The host stores the identification encrypted under secret and token. */
	public static CloudPreference accountPreference(String account, String password, boolean cloudOn) {
		CloudPreference preference = new CloudPreference();
		preference.setCloudEnable(cloudOn);
		preference.setAgreePolicy(true);
		preference.setAutoLogin(true);
		preference.setPlatform(-1);
		preference.setAccount(CryptoUtils.encrypt(SECRET, TOKEN, account));
		preference.setPassword(CryptoUtils.encrypt(SECRET, TOKEN, password));
		preference.setPid("");
		preference.setEmail("");
		return preference;
	}
}
