/*
 * Callbacks for connection events: connected, disconnected, failure, and each incoming publish
 * with its topic, payload and a Runnable named ack.
 */
package powerpanel.business.cloud.listener;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;

public interface ConnectionListener {
    public void onConnected();
    public void onDisconnected();
    public void onPublish(UTF8Buffer topic, Buffer payload, Runnable ack);
    public void onFailure(Throwable value);
}
