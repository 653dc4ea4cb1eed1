/*
 * Names the UPS events that can be reported to the website, each with a fixed number.
 */
package powerpanel.business.cloud;

/**
 * UPS events that may be reported to the cloud website together with the recent status records.
 */
public class CloudWebsiteEvent {
	/**
	 * value() is the event's bit index in the website setting's evt_log_send mask.
	 */
	public enum EventType {
		/**
		 * The numbers are bit positions and must stay unique; OVERLOAD is 3, so its bit is 1 << 3
		 * = 8.
		 */
		POWER_FAILURE(0), POWER_RESTORED(1), BATTERY_LOW(2), OVERLOAD(3), BATTERY_TEST(4), SELF_TEST_FAILED(5);

		private final int value;

		EventType(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}
	}
}
