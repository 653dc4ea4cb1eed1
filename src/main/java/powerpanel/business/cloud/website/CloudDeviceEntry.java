/*
 * Bean filled through its setters. ignoreUnknown lets an entry carry more fields than the serial
 * number and name kept here.
 */
package powerpanel.business.cloud.website;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One device of the account in the website's device list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudDeviceEntry {
    private String deviceSn;
    private String deviceName;

    public String getDeviceSn() {
        return deviceSn;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
