/*
 * Jackson binds a public field under its exact name, so the key read from the reply is the
 * capitalized Flag.
 */
package powerpanel.business.cloud.website;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LogoutResponse {
    public boolean Flag;
}
