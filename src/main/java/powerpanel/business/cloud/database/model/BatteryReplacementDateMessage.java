/*
 * Gives Jackson the field names of the battery replacement date message, so it can be read
 * straight from JSON with unknown fields ignored. Every field is boxed, so any field missing from
 * the message stays null.
 */
package powerpanel.business.cloud.database.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Battery replacement date command from the /brd_sub topic; tkn is the control token the cloud hands with it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BatteryReplacementDateMessage {
    @JsonProperty("cmd")
    private Integer cmd;
    @JsonProperty("usn")
    private String usn;
    @JsonProperty("brd")
    private Long brd;
    /**
     * Stored in the quoted FROM column of emq_battey_replacement_date_message, since FROM is an
     * SQL keyword.
     */
    @JsonProperty("from")
    private Integer from;
    @JsonProperty("hmac")
    private String hmac;
    @JsonProperty("ts")
    private Long ts;
    /**
     * update_ts is separate from ts, and the table gives them separate TS and UPDATE_TS columns.
     */
    @JsonProperty("update_ts")
    private Long update_ts;
    /**
     * emq_battey_replacement_date_message has no column for tkn, so the token is not part of a
     * stored row.
     */
    @JsonProperty("tkn")
    private String tkn;

    public Integer getCmd() {
        return cmd;
    }

    public void setCmd(Integer cmd) {
        this.cmd = cmd;
    }

    public String getUsn() {
        return usn;
    }

    public void setUsn(String usn) {
        this.usn = usn;
    }

    public Long getBrd() {
        return brd;
    }

    public void setBrd(Long brd) {
        this.brd = brd;
    }

    public Integer getFrom() {
        return from;
    }

    public void setFrom(Integer from) {
        this.from = from;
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

    public Long getUpdate_ts() {
        return update_ts;
    }

    public void setUpdate_ts(Long update_ts) {
        this.update_ts = update_ts;
    }

    public String getTkn() {
        return tkn;
    }

    public void setTkn(String tkn) {
        this.tkn = tkn;
    }
}
