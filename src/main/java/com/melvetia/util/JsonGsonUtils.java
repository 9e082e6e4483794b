/*
 * Builds Gson JsonObjects from plain strings. It can guess whether a value is a whole number or a
 * string, skip blank values, collect repeated values into an array member, copy members between
 * objects and read a member back as text. It also formats dates with the shared ISO pattern.
 */
package com.melvetia.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class JsonGsonUtils {

    /**
     * FastDateFormat is thread-safe, so one static instance can serve every caller.
     */
    public static final FastDateFormat ISO_FORMAT = FastDateFormat.getInstance(JacksonUtils.ISO_FORMAT);

    public static String dateToIsoStr(Date date) {
        return ISO_FORMAT.format(date);
    }

    public static void addPropertyGuessType(JsonObject jsonObj, String name, String val) {
        JsonPrimitive primitive = new JsonPrimitive(val);
        // Only strings made entirely of digits that fit in a long become numbers. "-5" and "1.5"
        // stay strings, and blank strings stay as empty-string primitives.
        if (StringUtils.isNotBlank(val) && StringUtils.isNumeric(val)) {
            try {
                primitive = new JsonPrimitive(Long.valueOf(val));
            } catch (NumberFormatException e) {
                // too large for a long: keep the string primitive
            }
        }
        jsonObj.add(name, primitive);
    }

    /**
     * Only add non-blank properties
     */
    public static void addPropertyIfNotBlankGuessType(JsonObject jsonObj, String name, String val) {
        // Blank covers null, empty and whitespace-only values, so none of these add a member.
        if (StringUtils.isNotBlank(val)) {
            addPropertyGuessType(jsonObj, name, val);
        }
    }

    public static void addPropertyIfNotBlank(JsonObject jsonObj, String name, String val) {
        if (StringUtils.isNotBlank(val)) {
            jsonObj.addProperty(name, val);

        }
    }

    /**
     * If the member is missing or is not an array, a new array replaces it and any previous value
     * is lost. For example, {"a":"x"} with addToArray(a, "y") becomes {"a":["y"]}.
     */
    public static void addToArray(JsonObject jsonObj, String name, String val) {
        JsonElement jsonElt = jsonObj.get(name);
        JsonArray jsonArr = null;
        if (jsonElt != null && jsonElt.isJsonArray()) {
            jsonArr = jsonElt.getAsJsonArray();
        } else {
            jsonArr = new JsonArray();
            jsonObj.add(name, jsonArr);
        }
        jsonArr.add(val);
    }

    /**
     * The copy is shallow, and on matching keys the fromJson value overwrites toJson's. The same
     * element instances end up in both objects.
     */
    public static JsonObject mergeJson(JsonObject fromJson, JsonObject toJson) {
        for (Map.Entry<String, JsonElement> jsonEltEntry : fromJson.entrySet()) {
            toJson.add(jsonEltEntry.getKey(), jsonEltEntry.getValue());
        }
        return toJson;
    }

    public static String getString(JsonObject json, String name) {
        String s = null;
        JsonElement member = json.get(name);
        // Null is returned only when the member is absent; a present member is converted by Gson's
        // getAsString.
        if (member != null) {
            s = member.getAsString();
        }
        return s;
    }
}
