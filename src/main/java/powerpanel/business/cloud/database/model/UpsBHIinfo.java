/*
 * Holds a UPS battery health value and whether it is enabled, both nullable. The example reads
 * them from getUpsBhiInfo.
 */
package powerpanel.business.cloud.database.model;

public class UpsBHIinfo {
    private Integer BHI;
    private Boolean BHI_Enable;

    public Integer getBHI() {
        return BHI;
    }

    public void setBHI(Integer BHI) {
        this.BHI = BHI;
    }

    public Boolean getBHI_Enable() {
        return BHI_Enable;
    }

    public void setBHI_Enable(Boolean BHI_Enable) {
        this.BHI_Enable = BHI_Enable;
    }
}
