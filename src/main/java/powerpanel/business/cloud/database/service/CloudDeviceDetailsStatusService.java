/*
 * Keeps one CloudDeviceDetailsStatus in the database through its DAO. A set clears the table and
 * then inserts the new value, while get and clear pass straight to the DAO. All three run under
 * one static lock, so a read cannot fall between a set's clear and its insert.
 */
package powerpanel.business.cloud.database.service;

import powerpanel.business.cloud.device.AppLog;
import powerpanel.business.cloud.database.dao.CloudDeviceDetailsStatusDao;
import powerpanel.business.cloud.database.model.CloudDeviceDetailsStatus;

public class CloudDeviceDetailsStatusService {
    CloudDeviceDetailsStatusDao dao = new CloudDeviceDetailsStatusDao();

    /**
     * Static, so every instance of this service shares it.
     */
    private static Object lock = new Object();


    public boolean setCloudDeviceDetailsStatus(CloudDeviceDetailsStatus value) {
        boolean isOk = false;
        synchronized (lock) {
            if (value == null) {
                return false;
            }
            dao.clearTable();
            isOk = dao.insertCloudDeviceDetailsStatus(value);
            if (isOk == false) {
                AppLog.log(AppLog.LEVEL_SEVERE, "Store cloudDevice details status failed.");
            }
            return isOk;
        }
    }

    public CloudDeviceDetailsStatus getCloudDeviceDetailsStatus() {
        CloudDeviceDetailsStatus settings = null;
        synchronized (lock) {
            settings = dao.getCloudDeviceDetailsStatus();
        }
        return settings;
    }

    public void clearCloudDeviceDetailsStatus() {
        synchronized (lock) {
            dao.clearTable();
        }
    }
}
