/*
 * Classifies the OS from the os.name system property: Linux and Windows by prefix, Mac by the
 * substring "Mac OS X". Each check returns false when the property is unset.
 */
package powerpanel.business.cloud.device;

/**
 * Detect OS
 */
public class OsDetector {

    public static boolean isLinux() {
        String os = System.getProperty("os.name");
        if (null != os) {
            return os.startsWith("Linux");
        }
        return false;
    }

    public static boolean isWindows() {
        String os = System.getProperty("os.name");
        if (null != os) {
            return os.startsWith("Windows");
        }
        return false;
    }

    public static boolean isMac() {
        String os = System.getProperty("os.name");
        if (null != os) {
            return os.contains("Mac OS X");
        }
        return false;
    }
}
