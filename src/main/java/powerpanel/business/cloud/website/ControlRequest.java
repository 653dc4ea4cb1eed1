/*
 * Extends OtpRequest, so it carries the session otp along with actOtp, type and ts. The primitive
 * type and ts read as 0 until they are set.
 */
package powerpanel.business.cloud.website;

public class ControlRequest extends OtpRequest {
    private String actOtp;
    private int type;
    private long ts;

    public String getActOtp() {
        return actOtp;
    }

    public void setActOtp(String actOtp) {
        this.actOtp = actOtp;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }
}
