/*
 * Logout body built once from the session otp and an int type. It holds its own otp instead of
 * extending OtpRequest.
 */
package powerpanel.business.cloud.website;

public class LogoutRequest {
    private String otp;
    private int type;

    public LogoutRequest(String otp, int type) {
        this.otp = otp;
        this.type = type;
    }

    public String getOtp() {
        return otp;
    }

    public int getType() {
        return type;
    }
}
