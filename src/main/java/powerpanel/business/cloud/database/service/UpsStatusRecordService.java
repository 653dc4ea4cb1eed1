/*
 * Passes UpsStatusRecord history calls to UpsStatusRecordDao. Unlike the single-row services, it
 * takes no lock and keeps every added record; reading and pruning by age are left to the dao.
 */
package powerpanel.business.cloud.database.service;

import java.util.List;

import powerpanel.business.cloud.database.dao.UpsStatusRecordDao;
import powerpanel.business.cloud.database.model.UpsStatusRecord;

/**
 * The UPS status history: records are added one by one and read or pruned by their age in seconds.
 */
public class UpsStatusRecordService {
    UpsStatusRecordDao dao = new UpsStatusRecordDao();

    public boolean addUpsStatusRecord(UpsStatusRecord record) {
        // Null is refused before the dao is called.
        if (record == null) {
            return false;
        }
        return dao.insertUpsStatusRecord(record);
    }

    /**
     * The length in seconds goes to the dao unchecked.
     */
    public void deleteUpsStatusRecordWithTimeLength(Integer timeLengthToPreserveInSec) {
        dao.deleteUpsStatusRecordByTime(timeLengthToPreserveInSec);
    }

    public List<UpsStatusRecord> getUpsStatusRecordWithTimeLength(Integer timeLengthToGetInSec) {
        return dao.getUpsStatusRecordWithTimeLength(timeLengthToGetInSec);
    }
}
