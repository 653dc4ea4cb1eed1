/*
 * Mutable request with three properties: the String sw, a long time that reads 0 until set, and
 * the String uid.
 */
package powerpanel.business.cloud.website;

public class SocialInfoRequest {
    private String sw;
    private long time;
    private String uid;

    public String getSw() {
        return sw;
    }

    public void setSw(String sw) {
        this.sw = sw;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
