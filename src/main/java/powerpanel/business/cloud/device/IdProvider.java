/*
 * Source of a machine UUID and a processor id, both as strings.
 */
package powerpanel.business.cloud.device;

public interface IdProvider {

    String getUuid();

    String getProcessorId();
}
