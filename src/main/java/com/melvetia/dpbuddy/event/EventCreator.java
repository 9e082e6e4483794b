/*
 * Builds DataPower events. Each event gets source "DataPower", the given type, the device
 * connection URL, the current time, the device name as node when it is not blank, and a nested
 * "dp" JSON object that holds the domain.
 */
package com.melvetia.dpbuddy.event;

import com.google.gson.JsonObject;
import com.melvetia.dpbuddy.Device;
import com.melvetia.eventmodel.Event;
import com.melvetia.eventmodel.EventType;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class EventCreator {

	/**
	 * Key of the nested object; EventUtils reads it back through this constant.
	 */
	public static final String DP_OBJECT = "dp";

	public Event createDataPowerEvent(Device device, String domain, EventType eventType) {
		Event event = new Event("DataPower", eventType, device.getDPConnection().getUrl());
		event.setTimestamp(new Date());
		if (StringUtils.isNotBlank(device.getName())) {
			event.setNode(device.getName());
		}
		JsonObject dpJson = createDpEventProps(domain);
		event.json().add(DP_OBJECT, dpJson);
		return event;
	}

	private JsonObject createDpEventProps(String domain) {
		JsonObject json = new JsonObject();
		json.addProperty("domain", domain);
		return json;

	}
}
