/*
 * Keeps one BatteryTestMessage row, replacing it on each store with a clear followed by an insert.
 * The static lock makes stores and reads from any instance take turns.
 */
package powerpanel.business.cloud.database.service;

import powerpanel.business.cloud.database.dao.BatteryTestMessageDao;
import powerpanel.business.cloud.database.model.BatteryTestMessage;
import powerpanel.business.cloud.device.AppLog;

/**
 * Keeps the single BatteryTestMessage row of the memory database: a store clears the table, then inserts.
 */
public class BatteryTestMessageService {
    BatteryTestMessageDao dao = new BatteryTestMessageDao();
    private static Object lock = new Object();

    public boolean setBatteryTestMessage(BatteryTestMessage value) {
        synchronized (lock) {
            // Returns false for null without touching the table.
            if (value == null) {
                return false;
            }
            dao.clearTable();
            // If this fails, the earlier row is already gone, so the table stays empty and the
            // failure is logged.
            boolean isOk = dao.insertBatteryTestMessage(value);
            if (!isOk) {
                AppLog.log(AppLog.LEVEL_SEVERE, "Store BatteryTestMessage failed.");
            }
            return isOk;
        }
    }

    public BatteryTestMessage getBatteryTestMessage() {
        synchronized (lock) {
            // Uses the same lock as the store, so a reader never sees the moment between the clear
            // and the insert.
            return dao.getBatteryTestMessage();
        }
    }
}
