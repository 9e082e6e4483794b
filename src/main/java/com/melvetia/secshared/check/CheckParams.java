/*
 * Wraps a name-to-object map of check parameters, which Jackson serializes through the params
 * field, and reads typed values from it. The scalar getters get, getInt and is, with its wrappers,
 * throw CheckParamException when a parameter is absent or null. getSet, whitelist, blacklist and
 * getIntMap return empty collections in that case instead. The set methods write into the same map
 * and return this for chaining.
 */
package com.melvetia.secshared.check;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Parameters for checks
 */
public class CheckParams {
    private final Log logger = LogFactory.getLog(getClass());

    public static final String WHITELIST_PARAM_NAME = "whitelist";
    public static final String BLACKLIST_PARAM_NAME = "blacklist";
    public static final String EXPIRATION_PARAM_NAME = "days";
    public static final String ALLOW_PARAM_NAME = "allow";

    @JsonProperty
    private Map<String, Object> params = new HashMap<>();

    public CheckParams(Map<String, Object> params) {
        // The given map is kept by reference, so later set calls also change the caller's map.
        this.params = params;
    }

    public CheckParams() {
    }

    private boolean hasParams() {
        return !params.isEmpty();
    }

    public boolean hasParam(String name) {
        // False both when the name is absent and when it maps to null, which are exactly the cases
        // in which getObject throws.
        return hasParams() && params.get(name) != null;
    }

    public String get(String name) {
        return getObject(name).toString();
    }

    @JsonIgnore
    public int getInt(String name) {
        // Accepts an Integer directly or any value whose toString parses as an int: "30" gives 30,
        // while "30.5" throws CheckParamException.
        Object obj = getObject(name);
        if (obj instanceof Integer) {
            return (int) obj;
        }

        try {
            return Integer.parseInt(obj.toString());
        } catch (NumberFormatException e) {
            throw new CheckParamException("Parameter '%s' is not a valid integer number: %s", name, obj.toString());
        }
    }

    private Object getObject(String name) {
        Object val = params.get(name);
        if (val == null) {
            throw new CheckParamException("Parameter '%s' was not provided for the check", name);
        }
        return val;
    }

    @JsonIgnore
    public boolean is(String name) {
        Object val = getObject(name);
        // Commons Lang treats "true", "on" and "yes" in any case as true, and everything else,
        // including "1", as false.
        return BooleanUtils.toBoolean(val.toString());
    }

    @JsonIgnore
    public boolean isAllowed() {
        return is(ALLOW_PARAM_NAME);
    }

    @JsonIgnore
    public boolean isEnabled() {
        return is("enabled");
    }

    public CheckParams set(String name, Object val) {
        params.put(name, val);
        return this;
    }

    public CheckParams set(String name, int num) {
        params.put(name, num);
        return this;
    }

    @Override
    public String toString() {
        return "CheckParams{" +
                "params=" + params +
                '}';
    }

    public Set<String> getSet(String name) {
        return getSetFromListOrString(name);
    }

    public Map<String, Integer> getIntMap(String name) {
        // The TreeMap returns keys in sorted order. Only Integer values are kept: {"RSA": 2048,
        // "EC": "256"} yields {RSA=2048}, with a warning logged for EC.
        Map<String, Integer> siMap = new TreeMap<>();
        Object rawVal = params.get(name);
        if (rawVal == null) {
            return siMap;
        }

        if (rawVal instanceof Map) {
            Map<String, Object> objMap = (Map<String, Object>) rawVal;
            for (String key : objMap.keySet()) {
                Object val = objMap.get(key);
                if (val instanceof Integer) {
                    siMap.put(key, (Integer) val);
                } else {
                    logger.warn(String.format("Parameter %s, key %s must be of numeric type, found %s instead, ignoring",
                            name, key, String.valueOf(val)));
                }
            }
        } else {
            logger.warn(String.format("Parameter %s must be of String:Numeric type, found %s instead, ignoring",
                    name, rawVal.toString()));
        }
        return siMap;
    }

    /**
     * Whitelist parameter
     */
    public Set<String> whitelist() {
        return getSet(WHITELIST_PARAM_NAME);
    }

    /**
     * Blacklist parameter
     */
    public Set<String> blacklist() {
        return getSet(BLACKLIST_PARAM_NAME);
    }

    private Set<String> getSetFromListOrString(String name) {
        Set<String> vals = new HashSet<>();
        Object rawVal = params.get(name);
        if (rawVal == null) {
            return vals;
        }

        if (rawVal instanceof Collection) {
            Collection<Object> collection = (Collection<Object>) rawVal;
            // Each element is converted with toString, and duplicates collapse in the set.
            vals = collection.stream().map(Object::toString).collect(Collectors.toSet());
        } else {
            // Splits on commas without trimming and treats adjacent commas as one, so "a, b,,c"
            // gives {"a", " b", "c"}.
            vals.addAll(Arrays.asList(StringUtils.splitByWholeSeparator(rawVal.toString(), ",")));
        }
        return vals;
    }

}
