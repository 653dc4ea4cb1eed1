/*
 * Wraps a single Integer id, sent as the acode of AddDeviceRequest; the id is null until set.
 */
package powerpanel.business.cloud.website;

public class AccountCodeInfo {
    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
