/*
 * Base class holding only the otp. ControlRequest, DeviceDetailsRequest, MqUserRequest,
 * OtpCheckRequest and UpdateRequest inherit it.
 */
package powerpanel.business.cloud.website;

/**
 * A request that carries the session OTP; signed requests append their digest to it.
 */
public class OtpRequest {
    private String otp;

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }
}
