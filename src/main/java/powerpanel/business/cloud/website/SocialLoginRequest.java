/*
 * Mutable social-login body: the social account's email, pid and platform, plus clientType and
 * code. platform is an Integer and can be left null. clientType is a primitive int that reads 0
 * until set. email, pid and platform match SocialInfoResponse.SocialAccount.
 */
package powerpanel.business.cloud.website;

public class SocialLoginRequest {
    private String email;
    private int clientType;
    private Integer platform;
    private String pid;
    private String code;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getClientType() {
        return clientType;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public Integer getPlatform() {
        return platform;
    }

    public void setPlatform(Integer platform) {
        this.platform = platform;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
