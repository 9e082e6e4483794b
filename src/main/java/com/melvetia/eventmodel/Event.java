/*
 * Builds an event as a Gson JsonObject: the constructor always sets 'tech' and 'event_type', and
 * each setter adds or overwrites one named property. json() exposes the object itself for callers.
 */
package com.melvetia.eventmodel;

import com.google.gson.JsonObject;
import com.melvetia.util.JsonGsonUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

@SuppressWarnings("UnusedReturnValue")
public class Event {
    public static final String HOST_NAME = "host";

    private final JsonObject json = new JsonObject();
    private final EventType eventType;

    public Event(String techType, EventType eventType) {
        json.addProperty("tech", techType);
        json.addProperty("event_type", eventType.toString());
        this.eventType = eventType;
    }

    public Event(String techType, EventType eventType, String url) {
        this(techType, eventType);
        setUrlAndHost(url);
    }

    public EventType eventType() {
        return this.eventType;
    }

    public void setHost(String host) {
        json.addProperty(HOST_NAME, host);
    }

    public void setCategory(String category) {
        json.addProperty("category", category);
    }

    public String host() {
        return JsonGsonUtils.getString(json(), HOST_NAME);
    }

    public void setUrlAndHost(String urlS) {
        URL url;
        try {
            url = new URL(urlS);
        } catch (MalformedURLException e) {
            throw new EventException(e);
        }
        json.addProperty("url", url.toString());
        json.addProperty(HOST_NAME, url.getHost());
    }

    public void setEnvironment(String environment) {
        json.addProperty("environment", environment);
    }

    public void setNode(String node) {
        json.addProperty("node", node);
    }

    public void setType(String type) {
        json.addProperty("type", type);
    }

    /**
     * Returns the internal object, so changes made by callers alter this event.
     */
    public JsonObject json() {
        return json;
    }

    public String get(String name) {
        return JsonGsonUtils.getString(json, name);
    }

    public void setTimestamp(Date date) {
        json.addProperty("@timestamp", JsonGsonUtils.dateToIsoStr(date));
    }

    public void set(String name, String val) {
        json.addProperty(name, val);
    }

    /**
     * Stored as the boolean JSON property 'set_to_latest'.
     */
    public void setBatchStart(boolean start) {
        json.addProperty("set_to_latest", start);
    }

}
