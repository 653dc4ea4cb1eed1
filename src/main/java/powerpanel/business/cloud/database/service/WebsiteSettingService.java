/*
 * Keeps one WebsiteSetting row through its DAO, replacing any earlier row on each set and logging
 * a severe message when the insert fails. Set, get and clear share a static lock, so readers such
 * as DeviceInformationService never see the table between a clear and its insert.
 */
package powerpanel.business.cloud.database.service;

import powerpanel.business.cloud.device.AppLog;
import powerpanel.business.cloud.database.dao.WebsiteSettingDao;
import powerpanel.business.cloud.database.model.WebsiteSetting;

public class WebsiteSettingService {
    WebsiteSettingDao dao = new WebsiteSettingDao();
    private static Object lock = new Object();

    public boolean setWebsiteSetting(WebsiteSetting value) {
        boolean isOk = false;
        synchronized (lock) {
            // A null value is refused before the table is cleared, so the stored row survives.
            if (value == null) {
                return false;
            }
            dao.clearTable();
            isOk = dao.insertWebsiteSetting(value);
            if (isOk == false) {
                AppLog.log(AppLog.LEVEL_SEVERE, "Store website setting failed.");
            }
            return isOk;
        }
    }

    public WebsiteSetting getWebsiteSetting() {
        WebsiteSetting settings = null;
        synchronized (lock) {
            settings = dao.getWebsiteSetting();
        }
        return settings;
    }

    public void clearWebsiteSetting() {
        synchronized (lock) {
            dao.clearTable();
        }
    }
}
