/*
 * Gives the website's login reply typed fields. Their JSON names are fixed by @JsonProperty, so
 * Java names can differ, as topicId does from topic_id. Reply fields that are not listed are
 * skipped, and listed ones the reply omits stay null. The setters let the stored row be rebuilt
 * into the same object.
 */
package powerpanel.business.cloud.database.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The website's login reply, stored as the single website_setting row.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebsiteSetting {
    /**
     * Renaming a Java field here does not change the JSON name it is read from, because each
     * field's name is pinned by its annotation.
     */
    @JsonProperty("topic_id")
    private String topicId;
    @JsonProperty("flag")
    private Boolean flag;
    @JsonProperty("message")
    private String message;
    @JsonProperty("otp_key")
    private String otpKey;
    @JsonProperty("ext_msg")
    private String extMsg;
    /**
     * The freq_ and dur_ values are Integers kept under their JSON names and are null when the
     * reply omits them.
     */
    @JsonProperty("freq_constant")
    private Integer freq_constant;
    @JsonProperty("freq_app_act")
    private Integer freq_app_act;
    @JsonProperty("dur_stat_lost")
    private Integer dur_stat_lost;
    @JsonProperty("dur_apn_lost")
    private Integer dur_apn_lost;
    @JsonProperty("acode")
    private String acode;
    /**
     * Kept as a string; an event's EventType.value() gives its bit in this mask, so POWER_FAILURE
     * uses bit 0 and BATTERY_LOW uses bit 2.
     */
    @JsonProperty("evt_log_send")
    private String evt_log_send;
    /**
     * An Integer that goes with evt_log_send; it is null when the reply leaves it out.
     */
    @JsonProperty("evt_log_dur")
    private Integer evt_log_dur;

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public Boolean getFlag() {
        return flag;
    }

    public void setFlag(Boolean flag) {
        this.flag = flag;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getOtpKey() {
        return otpKey;
    }

    public void setOtpKey(String otpKey) {
        this.otpKey = otpKey;
    }

    public String getExtMsg() {
        return extMsg;
    }

    public void setExtMsg(String extMsg) {
        this.extMsg = extMsg;
    }

    public Integer getFreq_constant() {
        return freq_constant;
    }

    public void setFreq_constant(Integer freq_constant) {
        this.freq_constant = freq_constant;
    }

    public Integer getFreq_app_act() {
        return freq_app_act;
    }

    public void setFreq_app_act(Integer freq_app_act) {
        this.freq_app_act = freq_app_act;
    }

    public Integer getDur_stat_lost() {
        return dur_stat_lost;
    }

    public void setDur_stat_lost(Integer dur_stat_lost) {
        this.dur_stat_lost = dur_stat_lost;
    }

    public Integer getDur_apn_lost() {
        return dur_apn_lost;
    }

    public void setDur_apn_lost(Integer dur_apn_lost) {
        this.dur_apn_lost = dur_apn_lost;
    }

    public String getAcode() {
        return acode;
    }

    public void setAcode(String acode) {
        this.acode = acode;
    }

    public String getEvt_log_send() {
        return evt_log_send;
    }

    public void setEvt_log_send(String evt_log_send) {
        this.evt_log_send = evt_log_send;
    }

    public Integer getEvt_log_dur() {
        return evt_log_dur;
    }

    public void setEvt_log_dur(Integer evt_log_dur) {
        this.evt_log_dur = evt_log_dur;
    }
}
