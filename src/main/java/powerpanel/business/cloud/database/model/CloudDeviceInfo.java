/*
 * Holds the device name as one nullable string, null until setDeviceName is called.
 */
package powerpanel.business.cloud.database.model;

public class CloudDeviceInfo {
    private String deviceName;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
