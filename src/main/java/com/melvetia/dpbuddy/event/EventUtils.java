/*
 * Static accessors for the nested "dp" object that EventCreator puts into an event's JSON, plus a
 * case-insensitive check of the event's top-level category field.
 */
package com.melvetia.dpbuddy.event;

import com.google.gson.JsonObject;
import com.melvetia.eventmodel.Event;
import com.melvetia.util.JsonGsonUtils;

import org.apache.commons.lang3.StringUtils;

public class EventUtils {

	public static final String DOMAIN_FIELD = "domain";
	public static final String CATEGORY_FIELD = "category";

	public static JsonObject getDpJson(Event event) {
		return getDpJson(event.json());
	}
	
	public static JsonObject getDpJson(JsonObject eventJson) {
		return eventJson.getAsJsonObject(EventCreator.DP_OBJECT);
	}
	
	/**
	 * The event JSON must already contain a "dp" object, because Gson's getAsJsonObject returns
	 * null for an absent key.
	 */
	public static void setDomain(JsonObject json, String domain) {
		JsonObject dpJson = getDpJson(json);
		dpJson.addProperty(EventUtils.DOMAIN_FIELD, domain);
	}
	
	public static boolean containsDomain(JsonObject eventJson) {
		JsonObject dpJson = getDpJson(eventJson);
		 return dpJson.has(EventUtils.DOMAIN_FIELD);
	}
	
	/**
	 * Comparison ignores case, and StringUtils counts two nulls as equal.
	 */
	public static boolean isCategory(JsonObject eventJson, String category) {
		String eventCategory = JsonGsonUtils.getString(eventJson, CATEGORY_FIELD);
		return StringUtils.equalsIgnoreCase(eventCategory, category);
	}
}
