/*
 * Lets Jackson read the battery test message into typed fields. Unknown fields are skipped and
 * absent ones are left null.
 */
package powerpanel.business.cloud.database.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Battery test command from the /btest_sub topic; tkn is the control token the cloud hands with it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BatteryTestMessage {
    /**
     * b_test, usn, hmac, dtime, from and ts each have a column in emq_battey_test_message; tkn has
     * none.
     */
    @JsonProperty("b_test")
    private Integer b_test;
    @JsonProperty("usn")
    private String usn;
    @JsonProperty("hmac")
    private String hmac;
    /**
     * An Integer, matching the DTIME INTEGER column.
     */
    @JsonProperty("dtime")
    private Integer dtime;
    /**
     * Goes to the quoted FROM column, because FROM is an SQL keyword.
     */
    @JsonProperty("from")
    private Integer from;
    @JsonProperty("ts")
    private Long ts;
    @JsonProperty("tkn")
    private String tkn;

    public Integer getB_test() {
        return b_test;
    }

    public void setB_test(Integer b_test) {
        this.b_test = b_test;
    }

    public String getUsn() {
        return usn;
    }

    public void setUsn(String usn) {
        this.usn = usn;
    }

    public String getHmac() {
        return hmac;
    }

    public void setHmac(String hmac) {
        this.hmac = hmac;
    }

    public Integer getDtime() {
        return dtime;
    }

    public void setDtime(Integer dtime) {
        this.dtime = dtime;
    }

    public Integer getFrom() {
        return from;
    }

    public void setFrom(Integer from) {
        this.from = from;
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
