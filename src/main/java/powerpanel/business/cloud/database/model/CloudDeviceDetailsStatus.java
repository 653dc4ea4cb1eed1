/*
 * Holds three status values bound by Jackson to the JSON keys BHI, BHI_Enable and dcode, ignoring
 * any other keys. Fields start at -1, false and -1L, and each getter returns that same fallback
 * when a setter or a JSON null has stored null, so the getters never return null.
 */
package powerpanel.business.cloud.database.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudDeviceDetailsStatus {
    @JsonProperty("BHI")
    private Integer BHI = -1;
    @JsonProperty("BHI_Enable")
    private Boolean BHI_Enable = false;
    @JsonProperty("dcode")
    private Long dcode = -1L;

    public Integer getBHI() {
        return (BHI == null) ? -1 : BHI;
    }

    public void setBHI(Integer BHI) {
        this.BHI = BHI;
    }

    public Boolean getBHI_Enable() {
        return (BHI_Enable == null) ? false : BHI_Enable;
    }

    public void setBHI_Enable(Boolean BHI_Enable) {
        this.BHI_Enable = BHI_Enable;
    }

    public Long getDcode() {
        return (dcode == null) ? -1L : dcode;
    }

    public void setDcode(Long dcode) {
        this.dcode = dcode;
    }
}
