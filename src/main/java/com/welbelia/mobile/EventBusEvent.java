package com.welbelia.mobile;

/**
 * A named notification posted on the EventBus, with optional data such as the search text.
 */
public class EventBusEvent {
    private final String event;
    private final Object data;

    public EventBusEvent(String event) {
        this(event, null);
    }

    public EventBusEvent(String event, Object data) {
        this.event = event;
        this.data = data;
    }

    public String getEvent() {
        return event;
    }

    public Object getData() {
        return data;
    }
}
