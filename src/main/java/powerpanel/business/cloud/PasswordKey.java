/*
 * Hands out one fixed field name through getValue, the same string on every instance.
 */
package powerpanel.business.cloud;

/**
 * The name of the MQ user's password field in the website's /emq/user/read reply.
 */
public class PasswordKey {
	private final String value = "password";

	public String getValue() {
		return value;
	}
}
