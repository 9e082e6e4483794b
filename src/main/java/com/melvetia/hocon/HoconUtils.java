package com.melvetia.hocon;

import com.google.gson.JsonObject;
import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPObject;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;
import com.typesafe.config.ConfigValueType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Static helpers for Typesafe Config (HOCON) values.
 */
public class HoconUtils {
    /**
     * Turns off origin comments so that rendered text contains only the configuration itself.
     */
    public static final ConfigRenderOptions DEFAULT_RENDER_OPTIONS = ConfigRenderOptions.defaults().setOriginComments(false);
    public static final String PATH_SEPARATOR = ".";

    /**
     * Adds any string (namely, defaults to string) values of the provided HOCON config to the provided Json config
     * 
     * @param hocon
     *            input HOCON config object
     * @param json
     *            Json object to add the string values to
     */
    public static void addStringValuesToJson(final ConfigObject hocon, final JsonObject json) {
        Set<Map.Entry<String, ConfigValue>> hoconEntries = hocon.entrySet();
        for (Map.Entry<String, ConfigValue> hoconEntry : hoconEntries) {
            ConfigValue hoconVal = hoconEntry.getValue();
            // Only STRING values are copied. Numbers, booleans, nulls, lists and objects are
            // skipped, so {a="x", b=5} adds only a.
            if (hoconVal.valueType() == ConfigValueType.STRING) {
                json.addProperty(hoconEntry.getKey(), hoconVal.unwrapped().toString());
            }
        }
    }

    public static String configToString(final Config config) {
        return configValueToString(config.root());
    }

    public static String configValueToString(final ConfigValue config) {
        String hoconS = config.render(DEFAULT_RENDER_OPTIONS);
        return hoconS;
    }

    /**
     * Returns null when the key is absent. Values that are not strings come back as their
     * unwrapped toString(), so the number 5 becomes "5".
     */
    public static String get(final ConfigObject confObject, final String key) {
        if (!confObject.containsKey(key) || isNull(confObject.get(key))) {
            return null;
        }

        return confObject.get(key).unwrapped().toString();
    }

    /**
     * A list or scalar is rejected with the rendered value in the message, rather than failing on
     * the cast below.
     */
    public static Config configValueToConfig(final ConfigValue configValue) {
        if (configValue.valueType() != ConfigValueType.OBJECT) {
            throw new DPBuddyException("Expected JSON/configuration object, the following value was provided instead: %s",
                configValueToString(configValue));
        }

        return ((ConfigObject) configValue).toConfig();
    }

    /**
     * Config is immutable, so the result is a new Config and origConfig is left unchanged. A
     * dotted path creates nested keys.
     */
    public static Config addToConfig(final Config origConfig, final String path, final Object val) {
        ConfigValue configVal = ConfigValueFactory.fromAnyRef(val);
        return origConfig.withValue(path, configVal);
    }

    /**
     * A missing value (Java null) and an explicit HOCON null are treated alike.
     */
    public static boolean isNull(final ConfigValue configVal) {
        return configVal == null || configVal.valueType() == ConfigValueType.NULL;
    }

    public static boolean isPrimitiveType(final ConfigValue configVal) {
        // Booleans do not count as primitive here; only numbers and strings do.
        return configVal != null && (configVal.valueType() == ConfigValueType.NUMBER || configVal.valueType() == ConfigValueType.STRING);
    }

    /**
     * Builds a fallback hierarchy where each successive key of the path becomes a sub-config that
     * falls back to the config of the previous level.
     * 
     * @param origConfig original config
     * @param path path that fetches all the fallback sub-configs
     * @return a layered configuration that behaves as if the values from the more specific sub-configs
     * override the values from the more generic sub-configs 
     */
    public static Config buildFallbackHierarchy(final Config origConfig, final String path) {
        if (StringUtils.isBlank(path)) {
            return origConfig;
        }
        
        Config currentConfig = origConfig;
        // For path "a.b" and {x=1, a={x=2, b={x=3}}}, the first step yields a's config over the
        // root (x=2), and the second yields b over that (x=3). Each level keeps its parents as
        // fallbacks.
        String[] pathKeys = StringUtils.splitByWholeSeparator(path, PATH_SEPARATOR);
        for (String pathKey : pathKeys) {
            if (!currentConfig.hasPath(pathKey)) {
                // Stops at the first missing key and returns the hierarchy built so far, rather
                // than failing.
                break;
            }
            
            currentConfig = currentConfig.getConfig(pathKey).withFallback(currentConfig);
        }
        
        return currentConfig;
    }
    
    public static boolean isPathValidAndExists(final Config config, final String path) {
        boolean hasPath = false;
        try {
            // hasPath throws BadPath for a malformed expression such as "a..b"; that case is
            // reported as not existing.
            hasPath = config.hasPath(path);
        } catch (ConfigException.BadPath e) {
            // eat this exception
        }
        return hasPath;
    }

    /**
     * For each top-level item that doesn't have any child elemets,
     * it adds the name-value pair to the output. Useful for taking a single config entry and dumping its key-value pairs.
     * 
     * @param config input config
     * @return list of name-value pairs
     */
    public static List<Pair<String, String>> configToNameStringValueList(final Config config) {
        Set<Map.Entry<String, ConfigValue>> rootEntries = config.root().entrySet();
        List<Pair<String, String>> nameValues = new ArrayList<Pair<String, String>>();
        for (Map.Entry<String, ConfigValue> entry : rootEntries) {
            ConfigValue configVal = entry.getValue();
            if (isNull(configVal)) {
                continue;
            }
            
            // Only leaf values are kept, as text: {a=1, b={c=2}, d=[3]} yields only (a, "1").
            if (configVal.valueType() != ConfigValueType.OBJECT && configVal.valueType() != ConfigValueType.LIST) {
                String val = configVal.unwrapped().toString();
                nameValues.add(ImmutablePair.of(entry.getKey(), val));
            }
            
        }
        return nameValues;
    }
    
    /**
     * Converts a config entry into a DPObject list. Only elements without children are included.
     * 
     * @param config DataPower configuration from a config entry
     * @return list of DPObjects, obtained by converting each value in the config entry
     */
    public static List<DPObject> configToDPObjectList(final Config config) {
        List<Pair<String, String>> objectTuples = configToNameStringValueList(config);
        
        List<DPObject> dpObjects = new ArrayList<DPObject>();
        for (Pair<String, String> objectTuple : objectTuples) {
            // Each name-value pair becomes one DPObject, in the root object's entry order.
            dpObjects.add(new DPObject(objectTuple));
        }
        
        return dpObjects;
    }

    /**
     * Pairs a configuration object with the key it was found under.
     */
    public static class ConfObjWithKey {
        private String key;
        private ConfigObject confObj;
        
        public ConfObjWithKey(String key, ConfigObject confObj) {
            this.key = key;
            this.confObj = confObj;
        }

        public String key() {
            return key;
        }

        public ConfigObject confObj() {
            return confObj;
        }
        
    }
    
}
