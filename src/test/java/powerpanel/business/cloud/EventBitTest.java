/*
 * Checks WebsiteHandler.isEventBitSet, which reads the mask as hexadecimal digits and tests the
 * bit at each EventType's index.
 */
package powerpanel.business.cloud;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import powerpanel.business.cloud.CloudWebsiteEvent.EventType;
import powerpanel.business.cloud.website.WebsiteHandler;

public class EventBitTest {

	@Test
	void maskIsReadAsHexBitsWithTheLeastSignificantAtIndexZero() {
		// These cases place POWER_FAILURE at index 0, POWER_RESTORED at index 1 and OVERLOAD at
		// index 3. "a" is 1010 in binary, which sets indices 1 and 3.
		assertTrue(WebsiteHandler.isEventBitSet("1", EventType.POWER_FAILURE));
		assertFalse(WebsiteHandler.isEventBitSet("1", EventType.POWER_RESTORED));
		assertTrue(WebsiteHandler.isEventBitSet("2", EventType.POWER_RESTORED));
		assertFalse(WebsiteHandler.isEventBitSet("2", EventType.POWER_FAILURE));
		assertTrue(WebsiteHandler.isEventBitSet("8", EventType.OVERLOAD));
		assertTrue(WebsiteHandler.isEventBitSet("a", EventType.POWER_RESTORED));
		// Expected unset under "A", whose hex value sets only indices 1 and 3.
		assertFalse(WebsiteHandler.isEventBitSet("A", EventType.BATTERY_LOW));
		// the rightmost digit covers indices 0 to 3, the one before it 4 to 7
		assertTrue(WebsiteHandler.isEventBitSet("10", EventType.BATTERY_TEST));
		assertFalse(WebsiteHandler.isEventBitSet("10", EventType.POWER_FAILURE));
		// "21" sets index 0 from its last digit and index 5 from its first.
		assertTrue(WebsiteHandler.isEventBitSet("21", EventType.SELF_TEST_FAILED));
		// indices beyond the digits given, and an empty mask, read as unset
		assertFalse(WebsiteHandler.isEventBitSet("F", EventType.BATTERY_TEST));
		assertFalse(WebsiteHandler.isEventBitSet("", EventType.POWER_FAILURE));
		// A digit that is not hex raises NumberFormatException instead of reading as unset.
		assertThrows(NumberFormatException.class, () -> WebsiteHandler.isEventBitSet("G", EventType.POWER_FAILURE));
	}
}
