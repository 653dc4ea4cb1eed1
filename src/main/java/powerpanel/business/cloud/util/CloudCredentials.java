/*
 * Holds the account, password and device id in static fields. Each value passes through
 * XorCipher.xor when it is set and again when it is read. setCredentials must run first: until
 * then every getter throws SQLException, so the empty-string defaults are never returned.
 */
package powerpanel.business.cloud.util;

import powerpanel.business.cloud.device.XorCipher;

import java.sql.SQLException;

/**
 * encryption environment credentials
 */
public class CloudCredentials {

    /**
     * Set only by setCredentials; nothing in this class resets it.
     */
    public static boolean isInit = false;

    private static String account = "";
    private static String deviceId = "";
    private static String password = "";

    public static void setCredentials(String account, String password, String deviceId){
        CloudCredentials.account = XorCipher.xor(account);
        CloudCredentials.deviceId = XorCipher.xor(deviceId);
        CloudCredentials.password = XorCipher.xor(password);
        CloudCredentials.isInit = true;
    }

    public static String getAccount() throws SQLException {
        if(!isInit){
            throw new SQLException("value uninitialized");
        }
        // Applies to the stored field the same XorCipher.xor call that setCredentials applied to
        // its argument.
        return XorCipher.xor(account);
    }

    public static String getDeviceId() throws SQLException {
        if(!isInit){
            throw new SQLException("value uninitialized");
        }
        return XorCipher.xor(deviceId);
    }

    public static String getPassword() throws SQLException {
        if(!isInit){
            throw new SQLException("value uninitialized");
        }
        return XorCipher.xor(password);
    }
}
