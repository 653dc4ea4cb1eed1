/*
 * Jackson binds the public fields directly. details stays an unbound JsonNode tree, so any shape
 * the website sends is kept. dcode is a Long that is null when absent, the same type UpdateRequest
 * sends.
 */
package powerpanel.business.cloud.website;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Reply of /device/read/details: the device's details object and its dcode.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceDetailsResponse {
    public boolean result;
    public Msg msg;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Msg {
        public JsonNode details;
        public Long dcode;
    }
}
