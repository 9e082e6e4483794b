/*
 * Wraps one shared ObjectMapper that turns objects into compact JSON and back, rethrowing
 * Jackson's checked IOExceptions as UnrecoverableException.
 */
package com.melvetia.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.melvetia.UnrecoverableException;

import java.io.IOException;

/**
 * Compact JSON serialization with Jackson. See JacksonUtils for pretty printing.
 */
public class JsonJacksonUtils {

    /**
     * A bean with no properties is written as {} instead of failing, and JSON fields with no
     * matching property are skipped on read. The mapper is configured only here and afterwards
     * only used.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String serialize(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (IOException e) {
            throw new UnrecoverableException(e);
        }
    }

    public static <T> T deserialize(String json, Class<T> clazz) {
        try {
            return MAPPER.readValue(json, clazz);
        } catch (IOException e) {
            throw new UnrecoverableException(e);
        }
    }
}
