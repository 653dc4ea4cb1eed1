/*
 * An OtpRequest that adds a primitive extend flag, which is false unless it is set.
 */
package powerpanel.business.cloud.website;

public class OtpCheckRequest extends OtpRequest {
    private boolean extend;

    public boolean isExtend() {
        return extend;
    }

    public void setExtend(boolean extend) {
        this.extend = extend;
    }
}
