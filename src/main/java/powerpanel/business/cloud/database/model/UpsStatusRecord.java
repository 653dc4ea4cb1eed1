package powerpanel.business.cloud.database.model;

import powerpanel.business.cloud.PublishData;

/**
 * One row of ups_status_record: the same fields as the published UPS status.
 */
public class UpsStatusRecord extends PublishData {
}
