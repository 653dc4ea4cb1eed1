/*
 * Mutable outcome of one website call: a success flag, the response text and an int code. Nothing
 * here links the three, so code reads 0 and response null until the caller sets them.
 */
package powerpanel.business.cloud.website;

public class RequestResult {
    private boolean success;
    private String response;
    private int code;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
