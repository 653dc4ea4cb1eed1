/*
 * Mutable description of the local device, nested in AddDeviceRequest as deviceInfo. deviceType is
 * a primitive int, so an unset type reads as 0, while the String fields stay null. deviceSn and
 * deviceName use the same property names as CloudDeviceEntry.
 */
package powerpanel.business.cloud.website;

public class DeviceInfoPayload {
    private String deviceSn;
    private int deviceType;
    private String deviceName;
    private String model;
    private String deviceOS;
    private String osVersion;

    public String getDeviceSn() {
        return deviceSn;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDeviceOS() {
        return deviceOS;
    }

    public void setDeviceOS(String deviceOS) {
        this.deviceOS = deviceOS;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }
}
