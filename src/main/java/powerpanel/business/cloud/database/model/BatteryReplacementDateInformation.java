/*
 * Holds the stored battery replacement date, its source, its last update time and the battery life
 * in months. Every field is boxed and starts out null. BatteryReplacementDateInformationService
 * keeps at most one of these in storage and replaces it on each store.
 */
package powerpanel.business.cloud.database.model;

public class BatteryReplacementDateInformation {
    /**
     * Has the same Long type as brd in BatteryReplacementDateMessage; the From and UpdateTime
     * fields below match that message's from and update_ts types.
     */
    private Long batteryReplacementDate;
    private Integer batteryReplacementDateFrom;
    private Long batteryReplacementDateUpdateTime;
    /**
     * Counted in whole months, as the name says, and kept apart from the date so each can be set
     * on its own.
     */
    private Integer batteryLifeMonth;

    public Long getBatteryReplacementDate() {
        return batteryReplacementDate;
    }

    public void setBatteryReplacementDate(Long batteryReplacementDate) {
        this.batteryReplacementDate = batteryReplacementDate;
    }

    public Integer getBatteryReplacementDateFrom() {
        return batteryReplacementDateFrom;
    }

    public void setBatteryReplacementDateFrom(Integer batteryReplacementDateFrom) {
        this.batteryReplacementDateFrom = batteryReplacementDateFrom;
    }

    public Long getBatteryReplacementDateUpdateTime() {
        return batteryReplacementDateUpdateTime;
    }

    public void setBatteryReplacementDateUpdateTime(Long batteryReplacementDateUpdateTime) {
        this.batteryReplacementDateUpdateTime = batteryReplacementDateUpdateTime;
    }

    public Integer getBatteryLifeMonth() {
        return batteryLifeMonth;
    }

    public void setBatteryLifeMonth(Integer batteryLifeMonth) {
        this.batteryLifeMonth = batteryLifeMonth;
    }
}
