/*
 * Stores and reads the one NotifyMessage record through NotifyMessageDao in the same way. A static
 * lock shared by all instances serializes stores and reads, so no read falls between the clear and
 * the insert.
 */
package powerpanel.business.cloud.database.service;

import powerpanel.business.cloud.database.dao.NotifyMessageDao;
import powerpanel.business.cloud.database.model.NotifyMessage;
import powerpanel.business.cloud.device.AppLog;

/**
 * Keeps the single NotifyMessage row of the memory database: a store clears the table, then inserts.
 */
public class NotifyMessageService {
    NotifyMessageDao dao = new NotifyMessageDao();
    private static Object lock = new Object();

    public boolean setNotifyMessage(NotifyMessage value) {
        synchronized (lock) {
            // Null returns false before the table is touched, so the stored row is kept.
            if (value == null) {
                return false;
            }
            // The clear runs first and is not undone if the insert fails.
            dao.clearTable();
            boolean isOk = dao.insertNotifyMessage(value);
            if (!isOk) {
                AppLog.log(AppLog.LEVEL_SEVERE, "Store NotifyMessage failed.");
            }
            return isOk;
        }
    }

    public NotifyMessage getNotifyMessage() {
        synchronized (lock) {
            return dao.getNotifyMessage();
        }
    }
}
