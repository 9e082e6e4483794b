package com.melvetia.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class JsonUtils {

	/**
	 * FastDateFormat is thread-safe, so one shared instance serves all callers.
	 */
	final public static FastDateFormat ISO_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"); 

	public static String dateToIsoStr(Date date) {
		return ISO_FORMAT.format(date);
	}
	
	/**
	 * Add a property to the JSON object, and try to determine the property's type and use that as the property type if it can be determined.
	 */
	public static void addPropertyGuessType(JsonObject jsonObj, String name, String val) {
		JsonPrimitive primitive = new JsonPrimitive(val);
		if (StringUtils.isNotBlank(val)) {
			// Only plain digit strings become numbers, so "-5" and "1.5" stay strings. A digit
			// string past the long range stays a string.
			if (StringUtils.isNumeric(val)) {
				try {
					primitive = new JsonPrimitive(Long.valueOf(val));
				} catch (NumberFormatException e) {
					// too large for a long; keep the string primitive
				}
			}
		}
		jsonObj.add(name,  primitive);
	}

	public static void addPropertyIfNotBlankGuessType(JsonObject jsonObj, String name, String val) {
		if (StringUtils.isNotBlank(val)) {
			addPropertyGuessType(jsonObj, name, val);
		}
	}
	
	public static void addPropertyIfNotBlank(JsonObject jsonObj, String name, String val) {
		if (StringUtils.isNotBlank(val)) {
			jsonObj.addProperty(name, val);
		}
	}
	
	public static void addToArray(JsonObject jsonObj, String name, String val) {
		JsonElement jsonElt = jsonObj.get(name);
		JsonArray jsonArr = null;
		// A non-array value already under this name is replaced by a new array and lost.
		if (jsonElt != null && jsonElt.isJsonArray()) {
			jsonArr = jsonElt.getAsJsonArray();
		} else {
			jsonArr = new JsonArray();
			jsonObj.add(name, jsonArr);
		}
		
		jsonArr.add(val);
	}
	
	public static JsonObject mergeJson(JsonObject fromJson, JsonObject toJson) {
		for (Map.Entry<String,JsonElement> jsonEltEntry: fromJson.entrySet()) {
			// Keys present in both objects end up with the value from fromJson.
			toJson.add(jsonEltEntry.getKey(),  jsonEltEntry.getValue());
		}
		return toJson;
	}

	public static String getString(JsonObject json, String name) {
		String s = null;
		JsonElement member = json.get(name);
		if (member != null) {
			s = member.getAsString();
		}
		return s;
	}	
	
}
