/*
 * Renders Java objects as indented JSON text with Jackson, and reformats an existing JSON string
 * by parsing it into generic values and sending them through the same serializer. Any Jackson
 * failure is wrapped in UnrecoverableException. The date pattern constant is shared with the Gson
 * utilities.
 */
package com.melvetia.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.melvetia.UnrecoverableException;

import java.io.IOException;

/**
 * Utilities for Jackson JSON Deserializer/Serializer
 *
 */
public class JacksonUtils {

    /**
     * Offset-aware ISO 8601 pattern with milliseconds. JsonGsonUtils builds its FastDateFormat
     * from this text.
     */
    public static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    public static String serializePrettyPrint(Object obj) {
        ObjectMapper mapper = new ObjectMapper();
        // With this off, objects that have no serializable properties render as {} instead of
        // raising an error.
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);

        try {
            String jsonAsStr = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
            return jsonAsStr;
        } catch (JsonProcessingException e) {
            throw new UnrecoverableException(e);
        }
    }

    public static String prettyPrintFormatJsonStr(String jsonString) {
        ObjectMapper mapper = new ObjectMapper();
        Object object;
        try {
            // Reading into Object.class yields maps, lists and scalars, so any valid JSON shape
            // can be re-indented.
            object = mapper.readValue(jsonString, Object.class);
        } catch (IOException e) {
            throw new UnrecoverableException(e);
        }

        return serializePrettyPrint(object);
    }


}
