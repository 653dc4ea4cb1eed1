/*
 * Public fields. Each log entry is the database model UpsStatusRecord itself, so that model's
 * properties shape every record sent.
 */
package powerpanel.business.cloud.website;

import java.util.List;

import powerpanel.business.cloud.database.model.UpsStatusRecord;

/**
 * The status records sent to the device host, under the device's serial number.
 */
public class UpsStatusLog {
    public String dsn;
    public List<UpsStatusRecord> logs;
}
