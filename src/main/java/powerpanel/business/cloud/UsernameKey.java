/*
 * Returns one fixed field name from getValue, identical for every instance.
 */
package powerpanel.business.cloud;

/**
 * The name of the MQ user's name field in the website's /emq/user/read reply.
 */
public class UsernameKey {
	private final String value = "username";

	public String getValue() {
		return value;
	}
}
