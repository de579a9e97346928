/*
 * Implements ResultListener by posting every success, error or response object unchanged to a
 * greenrobot EventBus.
 */
package unnamed;

import de.greenrobot.event.EventBus;

/**
 * A listener that forwards results and events to the event bus.
 */
public class EventBusAdapter implements ResultListener {

    /**
     * Static and reassigned by each constructor, so postStatic and every adapter post to the bus
     * of the most recently created adapter.
     */
    private static EventBus bus;

    public EventBusAdapter () {
        bus = new EventBus();
    }

    @Override
    public void onSuccess(Object success) {
        bus.post(success);
    }

    @Override
    public void onError(Object error) {
        bus.post(error);
    }

    @Override
    public void onResponse(EventBase response) {
        bus.post(response);
    }

    public static void postStatic(EventBase event) {
        bus.post(event);
    }
}
