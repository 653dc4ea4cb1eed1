/*
 * Carries what a login yields about the account: email, pid and platform. All three are null until
 * set, and platform is boxed so an unknown platform can stay null.
 */
package powerpanel.business.cloud;

public class LoginResult {
    private String email;
    private String pid;
    private Integer platform;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public Integer getPlatform() {
        return platform;
    }

    public void setPlatform(Integer platform) {
        this.platform = platform;
    }
}
