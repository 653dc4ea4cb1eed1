/*
 * Holds one response's integer status, an optional login result and a list of verification
 * messages, each read and written through plain accessors that do no checking.
 */
package powerpanel.business.cloud;

import java.util.List;

public class ApiResponse {
    private int status;
    private LoginResult loginResult;
    private List<String> verifyMsgs;
    
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	public LoginResult getLoginResult() {
		return loginResult;
	}
	public void setLoginResult(LoginResult loginResult) {
		this.loginResult = loginResult;
	}
	
	public List<String> getVerifyMsgs() {
		return verifyMsgs;
	}
	public void setVerifyMsgs(List<String> verifyMsgs) {
		this.verifyMsgs = verifyMsgs;
	}
}
