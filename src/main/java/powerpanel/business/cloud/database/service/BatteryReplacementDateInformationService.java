/*
 * Keeps one BatteryReplacementDateInformation row through its dao. Each store clears the table and
 * then inserts the new value, so only the latest survives. Both store and read run under one
 * static lock shared by every instance.
 */
package powerpanel.business.cloud.database.service;

import powerpanel.business.cloud.database.dao.BatteryReplacementDateInformationDao;
import powerpanel.business.cloud.database.model.BatteryReplacementDateInformation;
import powerpanel.business.cloud.device.AppLog;

/**
 * Keeps the single BatteryReplacementDateInformation row: a store clears the table, then inserts.
 */
public class BatteryReplacementDateInformationService {
    BatteryReplacementDateInformationDao dao = new BatteryReplacementDateInformationDao();
    private static Object lock = new Object();

    public boolean setBatteryReplacementDateInformation(BatteryReplacementDateInformation value) {
        synchronized (lock) {
            // Rejecting null before clearing leaves the previous row in place.
            if (value == null) {
                return false;
            }
            dao.clearTable();
            // A failed insert leaves the table empty, since the clear has already run; the failure
            // is logged as severe and reported as false.
            boolean isOk = dao.insertBatteryReplacementDateInformation(value);
            if (!isOk) {
                AppLog.log(AppLog.LEVEL_SEVERE, "Store BatteryReplacementDateInformation failed.");
            }
            return isOk;
        }
    }

    public BatteryReplacementDateInformation getBatteryReplacementDateInformation() {
        synchronized (lock) {
            // Taking the lock keeps this read from falling between another thread's clear and
            // insert.
            return dao.getBatteryReplacementDateInformation();
        }
    }
}
