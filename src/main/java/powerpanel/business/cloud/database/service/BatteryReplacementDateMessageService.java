/*
 * Stores the latest BatteryReplacementDateMessage as the only row in its table and reads it back.
 * Every store and read goes through one static lock shared by all instances.
 */
package powerpanel.business.cloud.database.service;

import powerpanel.business.cloud.database.dao.BatteryReplacementDateMessageDao;
import powerpanel.business.cloud.database.model.BatteryReplacementDateMessage;
import powerpanel.business.cloud.device.AppLog;

/**
 * Keeps the single BatteryReplacementDateMessage row of the memory database: a store clears the table, then inserts.
 */
public class BatteryReplacementDateMessageService {
    BatteryReplacementDateMessageDao dao = new BatteryReplacementDateMessageDao();
    private static Object lock = new Object();

    public boolean setBatteryReplacementDateMessage(BatteryReplacementDateMessage value) {
        synchronized (lock) {
            // Null is refused before anything is cleared, so the last stored message is kept.
            if (value == null) {
                return false;
            }
            dao.clearTable();
            // The table is already empty here, so a false result means no message is stored until
            // the next successful store.
            boolean isOk = dao.insertBatteryReplacementDateMessage(value);
            if (!isOk) {
                AppLog.log(AppLog.LEVEL_SEVERE, "Store BatteryReplacementDateMessage failed.");
            }
            return isOk;
        }
    }

    public BatteryReplacementDateMessage getBatteryReplacementDateMessage() {
        synchronized (lock) {
            // Locked like the store, so a read through this service sees either the old row or the
            // new one, never the cleared table in between.
            return dao.getBatteryReplacementDateMessage();
        }
    }
}
