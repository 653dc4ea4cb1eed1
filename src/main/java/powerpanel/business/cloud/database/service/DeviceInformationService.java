/*
 * Keeps one DeviceInformation row through its DAO and checks whether a given info matches the
 * stored one, whether it is valid, and whether it has changed. When a serial number is missing,
 * one is derived from the website setting's acode and the model name by DeviceIdGenerator. That
 * serial is set only on the returned object and is never written back. Set, get and clear share
 * one static lock, and the comparison methods read through get.
 */
package powerpanel.business.cloud.database.service;

import powerpanel.business.cloud.device.AppLog;
import powerpanel.business.cloud.device.DeviceIdGenerator;
import powerpanel.business.cloud.database.dao.DeviceInformationDao;
import powerpanel.business.cloud.database.model.DeviceInformation;
import powerpanel.business.cloud.database.model.WebsiteSetting;

public class DeviceInformationService {
    DeviceInformationDao dao = new DeviceInformationDao();
    private static Object lock = new Object();

    /**
     * A null argument is passed to the DAO as it is, after the table has already been cleared.
     */
    public boolean setDeviceInformation(DeviceInformation deviceinfo) {
        boolean isOk = false;
        synchronized (lock) {
            dao.clearTable();
            isOk = dao.insertDeviceInformation(deviceinfo);
        }
        return isOk;
    }

    public DeviceInformation getDeviceInformation() {
        DeviceInformation deviceInfo = null;
        synchronized (lock) {
            deviceInfo = dao.getDeviceInformation();
        }
        return deviceInfo;
    }

    /**
     * Returns null when nothing is stored; otherwise it returns the stored info with a generated
     * serial number filled in if it had none, leaving the database row unchanged.
     */
    public DeviceInformation getDeviceInformationWithSnComplete() {
        DeviceInformation deviceInfo = getDeviceInformation();
        if (deviceInfo != null) {
            fillGeneratedSnIfNeed(deviceInfo);
        }
        return deviceInfo;
    }

    /// return true if a serial number was generated for the given info.
    private Boolean fillGeneratedSnIfNeed(DeviceInformation deviceInfo) {
        boolean isSnAdded = false;
        // Nothing is generated without a non-empty model name, which is an input to the id, or
        // without a non-empty acode.
        if (deviceInfo != null && deviceInfo.getModelName() != null && deviceInfo.getModelName().isEmpty() == false) {
            if (deviceInfo.getSerialNumber() == null || deviceInfo.getSerialNumber().isEmpty()) {
                AppLog.logInfo("DeviceInformation.serialNumber is null.");
                // A fresh WebsiteSettingService is made on each call; its lock is static, so this
                // read still waits for other users of that table.
                WebsiteSetting webinfo = new WebsiteSettingService().getWebsiteSetting();
                if (webinfo != null && webinfo.getAcode() != null && webinfo.getAcode().isEmpty() == false) {
                    String sn = DeviceIdGenerator.generateId(webinfo.getAcode(), deviceInfo.getModelName());
                    deviceInfo.setSerialNumber(sn);
                    AppLog.logInfo("DeviceInformation.serialNumber is null. Generate SN");
                    isSnAdded = true;
                } else {
                    AppLog.logInfo("DeviceInformation.serialNumber is null. Could not generate SN because of WebsiteSetting.acode is null.");
                }
            }
        }
        return isSnAdded;
    }

    /**
     * Matches on model name first, then on serial number only when the given info has one, so a
     * null serial in deviceInfo makes a model match enough. Both infos must be non-null and a
     * stored row must exist; otherwise the result is false.
     */
    public boolean isDeviceInformationExist(DeviceInformation deviceInfo) {
        boolean exist = false;
        DeviceInformation dbInfo = getDeviceInformation();
        if (dbInfo != null && deviceInfo != null) {
            try {
                if (deviceInfo.getModelName() != null
                        && dbInfo.getModelName() != null
                        && dbInfo.getModelName().equals(deviceInfo.getModelName())) {
                    if (deviceInfo.getSerialNumber() == null) {
                        exist = true;
                    } else {
                        // If the stored serial number is null while the given one is not, this
                        // throws; the catch logs both infos and the result stays false.
                        exist = dbInfo.getSerialNumber().equals(deviceInfo.getSerialNumber());
                    }
                }
            } catch (Exception e) {
                AppLog.logException(e);
                AppLog.logInfo("Check device info already exist, but device info is not compelete, return false.");
                AppLog.logInfo("dbInfo model: " + dbInfo.getModelName());
                AppLog.logInfo("dbInfo fw: " + dbInfo.getFirmwareVersion());
                AppLog.logInfo("dbInfo sn: " + dbInfo.getSerialNumber());
                AppLog.logInfo("info model: " + deviceInfo.getModelName());
                AppLog.logInfo("info fw: " + deviceInfo.getFirmwareVersion());
                AppLog.logInfo("info sn: " + deviceInfo.getSerialNumber());
            }
        }
        return exist;
    }

    /**
     * Only a non-blank model name is required; firmware and serial number may be missing.
     */
    public static boolean isDeviceInfoValid(DeviceInformation deviceInfo) {
        boolean isValid = false;
        if (deviceInfo != null
                && deviceInfo.getModelName() != null
                && deviceInfo.getModelName().trim().isEmpty() == false) {
            isValid = true;
        }
        return isValid;
    }

    public void clearDeviceInfo() {
        synchronized (lock) {
            dao.clearTable();
        }
    }

    /// check device information is changed or not. Considering model, fw and sn.
    public boolean isDeviceInfoChanged(DeviceInformation afterInfo) {
        boolean isChanged = false;
        // The stored side gets the same serial completion as afterInfo gets below, so a row saved
        // without a serial can still equal new info that has none.
        DeviceInformation beforeInfo = getDeviceInformationWithSnComplete();
        if (beforeInfo != null
                && afterInfo != null) {
            String afterSn = afterInfo.getSerialNumber();
            // A null or empty SN is generated here, as the stored side's is, when an acode exists.
            if (afterSn == null || afterSn.isEmpty()) {
                WebsiteSetting webinfo = new WebsiteSettingService().getWebsiteSetting();
                if (webinfo != null && webinfo.getAcode() != null && webinfo.getAcode().isEmpty() == false) {
                    afterSn = DeviceIdGenerator.generateId(webinfo.getAcode(), afterInfo.getModelName());
                }
            }

            // A null on either side counts as a change. The checks run model, then firmware, then
            // serial, each only while nothing has changed yet, so two infos that both have null
            // firmware are reported as changed.
            if (beforeInfo.getModelName() == null
                    || afterInfo.getModelName() == null
                    || beforeInfo.getModelName().equals(afterInfo.getModelName()) == false) {
                isChanged = true;
            }

            if (isChanged == false) {
                if (beforeInfo.getFirmwareVersion() == null
                        || afterInfo.getFirmwareVersion() == null
                        || beforeInfo.getFirmwareVersion().equals(afterInfo.getFirmwareVersion()) == false) {
                    isChanged = true;
                }
            }
            if (isChanged == false) {
                // If no acode was available, afterSn stays null and the info is reported as
                // changed.
                if (beforeInfo.getSerialNumber() == null
                        || afterSn == null
                        || beforeInfo.getSerialNumber().equals(afterSn) == false) {
                    isChanged = true;
                }
            }
            if (isChanged) {
                AppLog.log(AppLog.LEVEL_DETAIL, "device info is changed.");
            }
        }
        return isChanged;
    }

}
