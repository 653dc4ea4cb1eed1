/*
 * Lets Jackson read the traffic message's cmd, hmac, ts and tkn into nullable fields, ignoring any
 * others.
 */
package powerpanel.business.cloud.database.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Traffic message from the /traffic_sub topic, also stored by the host.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotifyMessage {
    @JsonProperty("cmd")
    private Integer cmd;
    @JsonProperty("hmac")
    private String hmac;
    @JsonProperty("ts")
    private Long ts;
    /**
     * Unlike the two battery message tables, emq_notify_message has a tkn column, so the token can
     * be kept with the stored row.
     */
    @JsonProperty("tkn")
    private String tkn;

    public Integer getCmd() {
        return cmd;
    }

    public void setCmd(Integer cmd) {
        this.cmd = cmd;
    }

    public String getHmac() {
        return hmac;
    }

    public void setHmac(String hmac) {
        this.hmac = hmac;
    }

    public Long getTs() {
        return ts;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    public String getTkn() {
        return tkn;
    }

    public void setTkn(String tkn) {
        this.tkn = tkn;
    }
}
