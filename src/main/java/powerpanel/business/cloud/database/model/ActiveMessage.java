/*
 * Maps the JSON fields times, hmac, dur, active and ts onto nullable typed properties. Jackson can
 * then read the message directly, skipping any fields it does not know.
 */
package powerpanel.business.cloud.database.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Active-use message the cloud sends on the device's /sub topic; also stored in emq_active_message.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActiveMessage {
    @JsonProperty("times")
    private Integer times;
    @JsonProperty("hmac")
    private String hmac;
    /**
     * emq_active_message declares dur and active NOT NULL, so a stored row needs both, even though
     * these fields may be null here.
     */
    @JsonProperty("dur")
    private Integer dur;
    @JsonProperty("active")
    private Boolean active;
    /**
     * Read from the lowercase JSON name ts; the table keeps it in its TS BIGINT column.
     */
    @JsonProperty("ts")
    private Long ts;

    public Integer getTimes() {
        return times;
    }

    public void setTimes(Integer times) {
        this.times = times;
    }

    public String getHmac() {
        return hmac;
    }

    public void setHmac(String hmac) {
        this.hmac = hmac;
    }

    public Integer getDur() {
        return dur;
    }

    public void setDur(Integer dur) {
        this.dur = dur;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Long getTs() {
        return ts;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }
}
