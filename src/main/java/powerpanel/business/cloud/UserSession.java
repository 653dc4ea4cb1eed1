/*
 * Maps the app, time and uid JSON properties onto a session and skips unknown ones. The
 * agree-policy and auto-login flags are marked ignored, so they never come from or go into JSON
 * and must be set in code.
 */
package powerpanel.business.cloud;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserSession {
    @JsonProperty("app")
    private String appName;

    /**
     * A primitive long, so a missing property leaves it at 0.
     */
    @JsonProperty("time")
    private long time;

    @JsonProperty("uid")
    private String uid;

    @JsonIgnore
    private boolean agreePolicy;

    @JsonIgnore
    private boolean autoLogin;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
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

	public boolean isAgreePolicy() {
		return agreePolicy;
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public void setAgreePolicy(boolean agreePolicy) {
		this.agreePolicy = agreePolicy;
	}
}
