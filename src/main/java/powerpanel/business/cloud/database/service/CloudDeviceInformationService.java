/*
 * Stores and reads the one CloudDeviceInfo record through CloudDeviceInfoDao. Every store and read
 * waits on one lock shared by all instances, so no read lands between the clear and the insert of
 * a store.
 */
package powerpanel.business.cloud.database.service;

import powerpanel.business.cloud.database.dao.CloudDeviceInfoDao;
import powerpanel.business.cloud.database.model.CloudDeviceInfo;
import powerpanel.business.cloud.device.AppLog;

/**
 * Keeps the single CloudDeviceInfo row: a store clears the table, then inserts.
 */
public class CloudDeviceInformationService {
    CloudDeviceInfoDao dao = new CloudDeviceInfoDao();
    /**
     * Static, so two service instances still exclude each other even though each has its own dao.
     */
    private static Object lock = new Object();

    public boolean setCloudDeviceInfo(CloudDeviceInfo value) {
        synchronized (lock) {
            // A null value returns before the clear, so the row already stored survives.
            if (value == null) {
                return false;
            }
            // The clear is not undone here if the insert after it fails.
            dao.clearTable();
            boolean isOk = dao.insertCloudDeviceInformation(value);
            if (!isOk) {
                AppLog.log(AppLog.LEVEL_SEVERE, "Store CloudDeviceInfo failed.");
            }
            return isOk;
        }
    }

    public CloudDeviceInfo getCloudDeviceInfo() {
        synchronized (lock) {
            return dao.getCloudDeviceInfo();
        }
    }
}
