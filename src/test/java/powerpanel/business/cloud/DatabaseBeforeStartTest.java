/*
 * Builds ActiveMessageService and NotifyMessageService directly, with no CloudManager call. Each
 * read is expected to return null and each store to return false.
 */
package powerpanel.business.cloud;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import powerpanel.business.cloud.database.model.ActiveMessage;
import powerpanel.business.cloud.database.model.NotifyMessage;
import powerpanel.business.cloud.database.service.ActiveMessageService;
import powerpanel.business.cloud.database.service.NotifyMessageService;

/**
 * Before CloudManager has started, no database connection opens: the stores answer empty and
 * false.
 */
public class DatabaseBeforeStartTest {

	@Test
	void storesWithoutAConnectionAnswerEmpty() {
		ActiveMessageService activeMessages = new ActiveMessageService();
		assertNull(activeMessages.getActiveMessage());
		// A filled-in message, so the false result comes from the missing connection. It does not
		// come from empty content, as with the empty ActiveMessage that LocalJobsTest sees
		// refused.
		ActiveMessage message = new ActiveMessage();
		message.setDur(45);
		message.setActive(true);
		assertFalse(activeMessages.setActiveMessage(message));
		assertNull(new NotifyMessageService().getNotifyMessage());
		assertFalse(new NotifyMessageService().setNotifyMessage(new NotifyMessage()));
	}
}
