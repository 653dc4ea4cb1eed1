/*
 * An OtpRequest that sends a device name and time zone along with dcode. dcode is a Long, like the
 * one DeviceDetailsResponse returns, so it may be null. timeZone reads 0 until set.
 */
package powerpanel.business.cloud.website;

public class UpdateRequest extends OtpRequest {
    private Long dcode;
    private String deviceName;
    private int timeZone;

    public Long getDcode() {
        return dcode;
    }

    public void setDcode(Long dcode) {
        this.dcode = dcode;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }
}
