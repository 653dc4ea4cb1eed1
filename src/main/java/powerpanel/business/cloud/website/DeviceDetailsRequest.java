/*
 * An OtpRequest that adds the deviceSn of the device whose details are requested.
 */
package powerpanel.business.cloud.website;

public class DeviceDetailsRequest extends OtpRequest {
    private String deviceSn;

    public String getDeviceSn() {
        return deviceSn;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }
}
