/*
 * An OtpRequest that adds an int random, which reads 0 until setRandom is called.
 */
package powerpanel.business.cloud.website;

public class MqUserRequest extends OtpRequest {
    private int random;

    public int getRandom() {
        return random;
    }

    public void setRandom(int random) {
        this.random = random;
    }
}
