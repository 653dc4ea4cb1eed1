/*
 * Read-only view of the reply: every class here has getters and no setters. The result flag comes
 * with either data.socialAccount, which holds email, pid and platform, or error.body, which holds
 * the error text.
 */
package powerpanel.business.cloud.website;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Reply of /account/oauth/sw/read: the social account that logged in for the session, or an error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SocialInfoResponse {
    private boolean result;
    private Data data;
    private Error error;

    /**
     * The getter uses the get prefix for a boolean, so the property is still named result.
     */
    public boolean getResult() {
        return result;
    }

    public Data getData() {
        return data;
    }

    public Error getError() {
        return error;
    }

    /**
     * Each nested class repeats ignoreUnknown because the outer annotation does not apply to it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        private SocialAccount socialAccount;

        public SocialAccount getSocialAccount() {
            return socialAccount;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SocialAccount {
        private String email;
        private String pid;
        private Integer platform;

        public String getEmail() {
            return email;
        }

        public String getPid() {
            return pid;
        }

        /**
         * An Integer, so it is null when the reply leaves the platform out.
         */
        public Integer getPlatform() {
            return platform;
        }
    }

    /**
     * Inside this class, the name Error refers to this nested type and shadows java.lang.Error.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Error {
        private String body;

        public String getBody() {
            return body;
        }
    }
}
