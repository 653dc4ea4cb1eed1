/*
 * Jackson binds the public fields directly. Because data is typed Object, a JSON string arrives as
 * a String and an object as a map.
 */
package powerpanel.business.cloud.website;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The website's usual reply: result, and in msg.data the payload as JSON text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommonResponse {
    public boolean result;
    public Msg msg;

    /**
     * The annotation is repeated because the outer class's ignoreUnknown does not reach nested
     * classes.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Msg {
        public Object data;
    }
}
