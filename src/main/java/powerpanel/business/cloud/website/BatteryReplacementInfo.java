/*
 * Mutable holder for the four battery-replacement values nested in AddDeviceRequest. All four are
 * wrapper types, so a field that is never set stays null rather than reading as zero.
 */
package powerpanel.business.cloud.website;

public class BatteryReplacementInfo {
    private Long brd;
    private Integer brdFrom;
    private Long brdUpdateTime;
    private Integer brdm;

    public Long getBrd() {
        return brd;
    }

    public void setBrd(Long brd) {
        this.brd = brd;
    }

    public Integer getBrdFrom() {
        return brdFrom;
    }

    public void setBrdFrom(Integer brdFrom) {
        this.brdFrom = brdFrom;
    }

    public Long getBrdUpdateTime() {
        return brdUpdateTime;
    }

    public void setBrdUpdateTime(Long brdUpdateTime) {
        this.brdUpdateTime = brdUpdateTime;
    }

    public Integer getBrdm() {
        return brdm;
    }

    public void setBrdm(Integer brdm) {
        this.brdm = brdm;
    }
}
