/*
 * Builds metric and error events from DataPower status data through one shared instance.
 * createStatusEvent starts from an EventCreator event, merges the extra properties into the root
 * JSON and the status JSON into the nested dp object, then sets the type to dp.status plus the
 * status class and marks the event as latest. createErrorEvent records the exception's message and
 * class name under the type dp.error.
 */
package com.melvetia.dpbuddy.status;

import com.google.gson.JsonObject;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.event.EventCreator;
import com.melvetia.dpbuddy.event.EventUtils;
import com.melvetia.eventmodel.Event;
import com.melvetia.eventmodel.EventType;
import com.melvetia.util.JsonGsonUtils;

public final class JsonStatusEventCreator {

    /**
     * Created eagerly; the private constructor keeps it the only instance.
     */
    private static JsonStatusEventCreator instance = new JsonStatusEventCreator();

    public static final String DP_OBJECT = "dp";

    private JsonStatusEventCreator() {
        // private constructor
    }

    public static JsonStatusEventCreator instance() {
        return instance;
    }

    private EventCreator eventCreator = new EventCreator();

    public Event createStatusEvent(Device device, String domain, JsonObject addnlProps,
                                   String statusClass, JsonObject statusJson) {

        Event event = eventCreator.createDataPowerEvent(device, domain, eventTypeFromStatusClass(statusClass));
        event.setCategory("metrics");

        // additional properties go in the root of the event JSON
        JsonGsonUtils.mergeJson(addnlProps, event.json());

        JsonObject dpJson = EventUtils.getDpJson(event);

        dpJson.addProperty("status_type", statusClass);

        // Status fields are merged into the dp object next to status_type, not into the root.
        JsonGsonUtils.mergeJson(statusJson, dpJson);

        event.setType(produceType(statusClass));

        setLatest(event);

        return event;
    }

    private void setLatest(Event event) {
        event.json().addProperty("latest", true);
    }

    private String produceType(String statusClass) {
        // For example, the class FilesystemStatus gives the type dp.status.FilesystemStatus.
        return "dp.status." + statusClass;
    }

    private EventType eventTypeFromStatusClass(String statusClass) {
        // Returns STATUS for every class; the argument is not used.
        return EventType.STATUS;
    }

    public Event createErrorEvent(Device device, EventType eventType, Exception exception) {
        // Takes the domain from the device's current domain, whereas createStatusEvent receives it
        // as a parameter.
        Event event = eventCreator.createDataPowerEvent(device, device.getCurrentDomain(),
                eventType);

        event.json().addProperty("message", exception.getMessage());
        event.json().addProperty("error_type", exception.getClass().getName());

        event.setType("dp.error");

        return event;
    }
}
