/*
 * Maps a JSON object holding a url and a socialState, which is a nested user session; unknown
 * properties are skipped when reading.
 */
package powerpanel.business.cloud;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RedirectInfo {
    @JsonProperty("socialState")
    private UserSession socialState;
    
    @JsonProperty("url")
    private String url;

	public UserSession getSocialState() {
		return socialState;
	}

	public void setSocialState(UserSession socialState) {
		this.socialState = socialState;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
}
