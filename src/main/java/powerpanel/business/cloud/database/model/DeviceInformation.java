/*
 * Describes the UPS passed to updateDeviceInformation: model, serial number, firmware, battery
 * test result, date and origin, and the host OS. Unset strings stay null. The three battery test
 * fields start with values and are null only if a setter is given null.
 */
package powerpanel.business.cloud.database.model;

/**
 * The battery test fields start at the column defaults of device_information (3, 0, 0).
 */
public class DeviceInformation {
    private String modelName;
    private String serialNumber;
    private String firmwareVersion;
    /**
     * These starting values are plain defaults; each is replaced only through its setter and is
     * not computed from the other fields.
     */
    private Integer batTRes = 3;
    private Long batTDate = 0L;
    private Integer batTFrom = 0;
    private String deviceOS;
    private String osVersion;

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public Integer getBatTRes() {
        return batTRes;
    }

    public void setBatTRes(Integer batTRes) {
        this.batTRes = batTRes;
    }

    public Long getBatTDate() {
        return batTDate;
    }

    public void setBatTDate(Long batTDate) {
        this.batTDate = batTDate;
    }

    public Integer getBatTFrom() {
        return batTFrom;
    }

    public void setBatTFrom(Integer batTFrom) {
        this.batTFrom = batTFrom;
    }

    public String getDeviceOS() {
        return deviceOS;
    }

    public void setDeviceOS(String deviceOS) {
        this.deviceOS = deviceOS;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }
}
