/*
 * Checks the social login flow. The manager builds a URL whose state carries the session, a
 * browser visit records that session's uid on the website, authenticate reads the account back,
 * and activate logs that account in.
 */
package powerpanel.business.cloud;

import static org.junit.jupiter.api.Assertions.*;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import powerpanel.business.cloud.device.HttpClientFactory;
import stubs.CloudWebsiteStub;

public class SocialLoginTest extends WebsiteTestBase {

	@BeforeAll
	static void start() throws Exception {
		startWebsiteAndManager(60_000);
	}

	@Test
	void socialLoginThroughTheRedirectPage() throws Exception {
		UserSession session = new UserSession();
		session.setAppName("ups-desktop");
		session.setTime(System.currentTimeMillis());
		session.setUid("uid-42");
		// The state parameter is base64 JSON that carries the session's uid. Opening the URL
		// records that uid together with the platform.
		String url = manager.buildMessage(CloudTestSupport.SOCIAL_PLATFORM, session);
		assertTrue(url.startsWith("https://" + CloudTestSupport.setting(CloudConfig.redirectHostKey) + "/login/social/sw?platform=3&state="));

		// Gives null while the uid has not logged in, because the website then answers result
		// false.
		assertNull(manager.authenticate(session));

		// the user opens the page in a browser and logs in there
		try (CloseableHttpClient browser = HttpClientFactory.createHttpClient(CloudWebsiteStub.TRUST_STORE_PASSWORD)) {
			// The client trusts the website's certificate through the trust store password. Only
			// the side effect of this request matters, so the response code is not used.
			browser.execute(new HttpGet(url), response -> response.getCode());
		}
		LoginResult result = manager.authenticate(session);
		assertEquals(CloudTestSupport.SOCIAL_EMAIL, result.getEmail());
		assertEquals(CloudTestSupport.SOCIAL_PID, result.getPid());
		assertEquals(CloudTestSupport.SOCIAL_PLATFORM, result.getPlatform());

		// The website accepts the social code only if it matches an HMAC of a second within 5 s of
		// its own clock. A successful activation stores acode 1002, the social account's code.
		// With any other pid the login fails.
		assertTrue(manager.activate(result.getEmail(), result.getPlatform(), result.getPid()));
		assertEquals("1002", manager.getWebsiteSetting().getAcode());
		assertFalse(manager.activate(result.getEmail(), result.getPlatform(), "another-pid"));
	}
}
