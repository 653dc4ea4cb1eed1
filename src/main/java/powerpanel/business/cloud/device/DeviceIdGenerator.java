/*
 * Joins the serial number, secret, processor id and hardware UUID into one identifier, getting the
 * last two from an IdProvider chosen for the running OS.
 */
package powerpanel.business.cloud.device;

/** 
 * 生成客户端序列号
 */
public class DeviceIdGenerator {

    /**
     * Any OS other than Windows, Linux or Mac falls back to WindowsIdProvider. Spaces become
     * underscores: "A B", "s", "P", "U" gives "A_B_s_P_U".
     */
    public static String generateId(String serialNumber, String secret) {
        IdProvider provider;
        if (OsDetector.isWindows()) {
            provider = new WindowsIdProvider();
        } else if (OsDetector.isLinux()) {
            provider = new SystemUuidProvider();
        } else if (OsDetector.isMac()) {
            provider = new MacIdProvider();
        } else {
            provider = new WindowsIdProvider();
        }
        String deviceId = serialNumber + "_" + secret + "_" + provider.getProcessorId() + "_" + provider.getUuid();
        return deviceId.replace(" ", "_");
    }
}
