/*
 * Account-login body built once through its constructor and read only through getters. platform is
 * a primitive int; CloudTestSupport stores -1 as the platform of an account login.
 */
package powerpanel.business.cloud.website;

public class LoginRequest {
    private String account;
    private String password;
    private int platform;

    public LoginRequest(String account, String password, int platform) {
        this.account = account;
        this.password = password;
        this.platform = platform;
    }

    public String getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }

    public int getPlatform() {
        return platform;
    }
}
