/*
 * Reads and writes the cloud preference row, optionally encrypting its account, password, pid and
 * email with CryptoUtils using DeviceConfig's secret and token. getCloudPreference never returns
 * null: when the table is empty it writes and returns a default row, and the decrypting reader,
 * the change check and the enable check all build on it. Two static checks classify the
 * identification by platform, where -1 selects the account/password pair and any other value
 * selects the pid/email pair. No method here takes a lock.
 */
package powerpanel.business.cloud.database.service;

import java.util.Objects;

import powerpanel.business.cloud.device.CryptoUtils;
import powerpanel.business.cloud.device.AppLog;
import powerpanel.business.cloud.device.DeviceConfig;
import powerpanel.business.cloud.database.dao.CloudPreferenceDao;
import powerpanel.business.cloud.database.model.CloudPreference;

public class CloudPreferenceService {
    CloudPreferenceDao dao = new CloudPreferenceDao();

    /**
     * Replaces the stored row with cp as given; a null cp is refused before the table is touched.
     */
    public boolean setCloudPreference(CloudPreference cp) {
        if (cp == null) {
            return false;
        }
        dao.clearTable();
        return dao.insertCloudPreference(cp);
    }

    public boolean setCloudPreferenceWithEncryption(CloudPreference cp) {
        if (cp == null) {
            return false;
        }
        // The old row is cleared before encryption, so if encryption throws or the insert fails,
        // no preference row remains.
        dao.clearTable();
        // Fields are encrypted in place on the caller's object, so after this call cp holds the
        // encrypted values; null or empty fields are left as they are, which matches the
        // decrypting reader.
        if (cp.getAccount() != null && !cp.getAccount().isEmpty()) {
            cp.setAccount(CryptoUtils.encrypt(DeviceConfig.getSecret(), DeviceConfig.getToken(), cp.getAccount()));
        }

        if (cp.getPassword() != null && !cp.getPassword().isEmpty()) {
            cp.setPassword(CryptoUtils.encrypt(DeviceConfig.getSecret(), DeviceConfig.getToken(), cp.getPassword()));
        }

        if (cp.getPid() != null && !cp.getPid().isEmpty()) {
            cp.setPid(CryptoUtils.encrypt(DeviceConfig.getSecret(), DeviceConfig.getToken(), cp.getPid()));
        }
        if (cp.getEmail() != null && !cp.getEmail().isEmpty()) {
            cp.setEmail(CryptoUtils.encrypt(DeviceConfig.getSecret(), DeviceConfig.getToken(), cp.getEmail()));
        }
        return dao.insertCloudPreference(cp);
    }

    /**
     * The fallback has cloud off, policy not agreed, platform -1 and empty strings, and it is
     * stored so later reads find a row.
     */
    public CloudPreference getCloudPreference() {
        CloudPreference cp = dao.getCloudPreference();
        if (cp == null) {
            cp = new CloudPreference();
            cp.setCloudEnable(false);
            cp.setAccount("");
            cp.setPassword("");
            cp.setAgreePolicy(false);
            cp.setPlatform(-1);
            cp.setPid("");
            cp.setEmail("");

            // The result of the store is not checked; the defaults are returned even if it fails.
            setCloudPreference(cp);
        }

        return cp;
    }

    /**
     * Decrypts the same four fields when they are non-empty, so the default row's empty strings
     * pass through unchanged.
     */
    public CloudPreference getCloudPreferenceWithDecryption() {
        CloudPreference cp = this.getCloudPreference();
        if (cp.getAccount() != null && !cp.getAccount().isEmpty()) {
            cp.setAccount(CryptoUtils.decrypt(DeviceConfig.getSecret(), DeviceConfig.getToken(), cp.getAccount()));
        }

        if (cp.getPassword() != null && !cp.getPassword().isEmpty()) {
            cp.setPassword(CryptoUtils.decrypt(DeviceConfig.getSecret(), DeviceConfig.getToken(), cp.getPassword()));
        }

        if (cp.getPid() != null && !cp.getPid().isEmpty()) {
            cp.setPid(CryptoUtils.decrypt(DeviceConfig.getSecret(), DeviceConfig.getToken(), cp.getPid()));
        }

        if (cp.getEmail() != null && !cp.getEmail().isEmpty()) {
            cp.setEmail(CryptoUtils.decrypt(DeviceConfig.getSecret(), DeviceConfig.getToken(), cp.getEmail()));
        }
        return cp;
    }

    /**
     * Compares cp with the row as stored, without decryption, so cp must be in the same form the
     * row was written in; the read may first write the default row. A null cp is neither valid nor
     * empty, so it returns false.
     */
    public boolean isPreferenceChanged(CloudPreference cp) {
        boolean changed = false;
        CloudPreference dbCP = getCloudPreference();
        // A preference with only part of its identification filled is neither valid nor empty, so
        // it is reported as unchanged. Only the pair for its platform was checked, so the other
        // pair may be null and is compared null-safely.
        if (isCloudPreferenceValid(cp) == false && isCloudPreferenceWithEmptyIdentification(cp) == false) {
            return false;
        }

        if (Objects.equals(cp.getAccount(), dbCP.getAccount()) == false
                || Objects.equals(cp.getPassword(), dbCP.getPassword()) == false
                || cp.isAgreePolicy() != dbCP.isAgreePolicy()
                || cp.isCloudEnable() != dbCP.isCloudEnable()
                || Objects.equals(cp.getPlatform(), dbCP.getPlatform()) == false
                || Objects.equals(cp.getPid(), dbCP.getPid()) == false
                || Objects.equals(cp.getEmail(), dbCP.getEmail()) == false) {

            changed = true;

            AppLog.logInfo("Cloud preference changed.");
            AppLog.logInfo("new preference account: " + cp.getAccount());
            // The password is masked in both logs, while the other fields are written as they are.
            AppLog.logInfo("new preference password: ******");
            AppLog.logInfo("new preference isAgreePolicy: " + cp.isAgreePolicy());
            AppLog.logInfo("new preference isCloudEnable: " + cp.isCloudEnable());
            AppLog.logInfo("new preference platform: " + cp.getPlatform());
            AppLog.logInfo("new preference pid: " + cp.getPid());
            AppLog.logInfo("new preference email: " + cp.getEmail());
            AppLog.logInfo("db preference account: " + dbCP.getAccount());
            AppLog.logInfo("db preference password: ******");
            AppLog.logInfo("db preference isAgreePolicy: " + dbCP.isAgreePolicy());
            AppLog.logInfo("db preference isCloudEnable: " + dbCP.isCloudEnable());
            AppLog.logInfo("db preference platform: " + dbCP.getPlatform());
            AppLog.logInfo("db preference pid: " + dbCP.getPid());
            AppLog.logInfo("db preference email: " + dbCP.getEmail());

        }
        return changed;
    }

    /**
     * True when the pair chosen by the platform is non-null and non-blank after trimming; for
     * example, platform 3 with pid "A1" and email "  " is invalid. getPlatform() must not be null,
     * because intValue() is called on it.
     */
    public static boolean isCloudPreferenceValid(CloudPreference cp) {
        boolean valid = false;
        if (cp != null) {
            if (cp.getPlatform().intValue() == -1) {
                if (cp.getAccount() != null
                        && !cp.getAccount().trim().isEmpty()
                        && cp.getPassword() != null
                        && !cp.getPassword().trim().isEmpty()) {
                    valid = true;
                }
            } else {
                if (cp.getPid() != null
                        && !cp.getPid().trim().isEmpty()
                        && cp.getEmail() != null
                        && !cp.getEmail().trim().isEmpty()) {
                    valid = true;
                }
            }
        }
        return valid;
    }

    /**
     * True only when both fields of the chosen pair are non-null and blank after trimming, so
     * account "" with a null password counts as neither empty nor valid.
     */
    public static boolean isCloudPreferenceWithEmptyIdentification(CloudPreference cp) {
        boolean isEmpty = false;
        if (cp != null) {
            if (cp.getPlatform().intValue() == -1) {
                if (cp.getAccount() != null
                        && cp.getAccount().trim().isEmpty()
                        && cp.getPassword() != null
                        && cp.getPassword().trim().isEmpty()) {
                    isEmpty = true;
                }
            } else {
                if (cp.getPid() != null
                        && cp.getPid().trim().isEmpty()
                        && cp.getEmail() != null
                        && cp.getEmail().trim().isEmpty()) {
                    isEmpty = true;
                }
            }
        }
        return isEmpty;
    }

    /**
     * With no stored row, the default row is written first; its flags are both false, so this
     * returns false after a severe log.
     */
    public boolean isCloudEnableAndAgreePolicy() {
        boolean enable = false;
        CloudPreference cp = getCloudPreference();
        if (cp != null) {
            enable = cp.isCloudEnable() && cp.isAgreePolicy();
            if (enable == false) {
                AppLog.log(AppLog.LEVEL_SEVERE, "isCloudEnableAndAgreePolicy false!!!, cloud enable: " + cp.isCloudEnable()
                        + ", agree policy: " + cp.isAgreePolicy());
            }
        } else {
            AppLog.log(AppLog.LEVEL_DETAIL, "isCloudEnableAndAgreePolicy false, cloud preference is not exist.");
        }
        return enable;
    }
}
