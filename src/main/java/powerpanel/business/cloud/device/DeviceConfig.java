/*
 * Holds the device's usn, hmac, secret and token as process-wide static strings shared by every
 * caller and replaced through their setters. debugMode is a compile-time constant, so anything it
 * guards is fixed at build time.
 */
package powerpanel.business.cloud.device;

public class DeviceConfig {
	/**
	 * 测试模式
	 */
	public final static boolean debugMode = false;
	
	/**
	 * Each field starts as an empty string, so a getter returns "" until its setter runs. The
	 * setters store null as given.
	 */
	private static String usn = "";
	private static String hmac = "";
	private static String secret = "";
	private static String token = "";
	
	public static void setUsn(String usn) {
		DeviceConfig.usn = usn;
	}

	public static void setHmac(String hmac) {
		DeviceConfig.hmac = hmac;
	}

	public static void setSecret(String secret) {
		DeviceConfig.secret = secret;
	}

	public static void setToken(String token) {
		DeviceConfig.token = token;
	}

	public static String getUsn() {
		return usn;
	}

	public static String getHmac() {
		return hmac;
	}

	public static String getSecret() {
		return secret;
	}

	public static String getToken() {
		return token;
	}
}
