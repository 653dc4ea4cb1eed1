package powerpanel.business.cloud.device;

import java.sql.SQLException;

/**
 * encryption environment credentials
 */
public class CloudConfig {

    public static boolean initialized = false;

    private static String account = "";
    private static String deviceId = "";
    private static String password = "";

    public static void setCredentials(String account, String deviceId, String password){
        CloudConfig.account = XorCipher.xor(account);
        CloudConfig.deviceId = XorCipher.xor(deviceId);
        CloudConfig.password = XorCipher.xor(password);
        CloudConfig.initialized = true;
    }

    public static String getAccount() throws SQLException {
        if(!initialized){
            throw new SQLException("value uninitialized");
        }
        return XorCipher.xor(account);
    }

    public static String getDeviceId() throws SQLException {
        if(!initialized){
            throw new SQLException("value uninitialized");
        }
        return XorCipher.xor(deviceId);
    }

    public static String getPassword() throws SQLException {
        if(!initialized){
            throw new SQLException("value uninitialized");
        }
        return XorCipher.xor(password);
    }
}
