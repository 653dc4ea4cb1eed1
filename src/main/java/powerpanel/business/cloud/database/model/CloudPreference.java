/*
 * Holds the user's cloud settings: whether the cloud is on, whether the policy was agreed, whether
 * to log in automatically, and the login identity. The boolean flags default to false, and the
 * strings and platform default to null.
 */
package powerpanel.business.cloud.database.model;

/**
 * Platform -1 is an account-and-password login; any other value is a social platform identified by pid and email.
 */
public class CloudPreference {
    private boolean cloudEnable;
    /**
     * The example stores the account and password here encrypted with CryptoUtils, not as typed.
     */
    private String account;
    private String password;
    private boolean agreePolicy;
    private String pid;
    private String email;
    /**
     * Boxed, so besides -1 and the social values it can be null when never set.
     */
    private Integer platform;
    private boolean autoLogin;

    public boolean isCloudEnable() {
        return cloudEnable;
    }

    public void setCloudEnable(boolean cloudEnable) {
        this.cloudEnable = cloudEnable;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isAgreePolicy() {
        return agreePolicy;
    }

    public void setAgreePolicy(boolean agreePolicy) {
        this.agreePolicy = agreePolicy;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getPlatform() {
        return platform;
    }

    public void setPlatform(Integer platform) {
        this.platform = platform;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }
}
