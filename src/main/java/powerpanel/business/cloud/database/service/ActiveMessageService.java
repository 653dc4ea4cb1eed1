/*
 * Stores and reads the single ActiveMessage row through ActiveMessageDao. Each store clears the
 * table first, so the last message stored is the one read back.
 */
package powerpanel.business.cloud.database.service;

import powerpanel.business.cloud.database.dao.ActiveMessageDao;
import powerpanel.business.cloud.database.model.ActiveMessage;
import powerpanel.business.cloud.device.AppLog;

/**
 * Keeps the single ActiveMessage row of the memory database: a store clears the table, then inserts.
 */
public class ActiveMessageService {
    ActiveMessageDao dao = new ActiveMessageDao();
    /**
     * Static, so every instance of this service shares the lock even though each has its own dao.
     */
    private static Object lock = new Object();

    public boolean setActiveMessage(ActiveMessage value) {
        synchronized (lock) {
            // A null value returns false before the clear, so the stored row survives.
            if (value == null) {
                return false;
            }
            dao.clearTable();
            // If this insert fails, the table has already been cleared, so it stays empty and
            // false is returned.
            boolean isOk = dao.insertActiveMessage(value);
            if (!isOk) {
                AppLog.log(AppLog.LEVEL_SEVERE, "Store ActiveMessage failed.");
            }
            return isOk;
        }
    }

    public ActiveMessage getActiveMessage() {
        synchronized (lock) {
            // Reads take the same lock, so a reader going through this service never lands between
            // the clear and the insert.
            return dao.getActiveMessage();
        }
    }
}
