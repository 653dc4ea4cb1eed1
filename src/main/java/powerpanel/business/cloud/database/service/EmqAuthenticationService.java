package powerpanel.business.cloud.database.service;

/**
 * Service for the emq_authentication table. EmqConnectionManager only constructs it; the MQ user
 * itself comes from the website on each fetch.
 */
public class EmqAuthenticationService {
}
