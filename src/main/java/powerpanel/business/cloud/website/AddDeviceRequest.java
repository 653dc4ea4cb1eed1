/*
 * Request body built by a single constructor call that takes every value. Only getters read it
 * back, so nothing changes after construction; they expose otp, overwrite, pid, deviceInfo,
 * batteryReplacement, acode and platform.
 */
package powerpanel.business.cloud.website;

/**
 * Carries its own otp field instead of extending OtpRequest.
 */
public class AddDeviceRequest {
    private String otp;
    private boolean overwrite;
    private String pid;
    private DeviceInfoPayload deviceInfo;
    private BatteryReplacementInfo batteryReplacement;
    private AccountCodeInfo acode;
    /**
     * A primitive int, so platform always has a value, while the nested objects may be null.
     */
    private int platform;

    public AddDeviceRequest(String otp, boolean overwrite, String pid, DeviceInfoPayload deviceInfo, BatteryReplacementInfo batteryReplacement, AccountCodeInfo acode, int platform) {
        this.otp = otp;
        this.overwrite = overwrite;
        this.pid = pid;
        this.deviceInfo = deviceInfo;
        this.batteryReplacement = batteryReplacement;
        this.acode = acode;
        this.platform = platform;
    }

    public String getOtp() {
        return otp;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public String getPid() {
        return pid;
    }

    public DeviceInfoPayload getDeviceInfo() {
        return deviceInfo;
    }

    public BatteryReplacementInfo getBatteryReplacement() {
        return batteryReplacement;
    }

    public AccountCodeInfo getAcode() {
        return acode;
    }

    public int getPlatform() {
        return platform;
    }
}
