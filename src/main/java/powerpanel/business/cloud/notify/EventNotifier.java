/*
 * Prints, on standard output after a blank line, whether a website event needs notifying, as
 * decided by WebsiteHandler.isEventBitSet for the given event map.
 */
package powerpanel.business.cloud.notify;

import powerpanel.business.cloud.CloudWebsiteEvent;
import powerpanel.business.cloud.website.WebsiteHandler;

public class EventNotifier {

    private static void reportNotifyDecision(String eventMapToNotify, CloudWebsiteEvent.EventType event) {
        System.out.println();

        boolean isNeedToNotify = WebsiteHandler.isEventBitSet(eventMapToNotify, event);

        // Logs the inputs alongside the decision.
        System.out.println("eventMapToNotify: " + eventMapToNotify + ", CloudWebsiteEvent.Event: " + event + ", isNeedToNotify: " + isNeedToNotify);
    }
}
