package com.melvetia.util;

import com.google.gson.JsonObject;
import com.melvetia.dpbuddy.DPBuddyException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;
import com.typesafe.config.ConfigValueType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class HoconUtils {

    /**
     * Origin comments are turned off so rendered text has no comments naming the source file and
     * line of each value.
     */
    public static final ConfigRenderOptions DEFAULT_RENDER_OPTIONS = ConfigRenderOptions.defaults()
            .setOriginComments(false);

    public static final String PATH_SEPARATOR = ".";

    /**
     * Add all the string values of hocon to json
     *
     * @param hocon
     *      The source to add the values from
     * @param json
     *      The destination to add the values to
     */
    public static void addStringValuesToJson(ConfigObject hocon, JsonObject json) {
        Set<Map.Entry<String, ConfigValue>> hoconEntries = hocon.entrySet();
        for (Map.Entry<String, ConfigValue> hoconEntry : hoconEntries) {
            ConfigValue hoconVal = hoconEntry.getValue();
            if (hoconVal.valueType() == ConfigValueType.STRING) {
                json.addProperty(hoconEntry.getKey(), hoconVal.unwrapped().toString());
            }
        }
    }

    /**
     * Accepts either a single value or a list at path. A missing path gives an empty set, a scalar
     * gives one element, and duplicate entries collapse into one.
     */
    public static Set<String> getSetFromListOrString(Config config, String path) {
        Set<String> vals = new HashSet<>();
        if (!config.hasPath(path)) {
            return vals;
        }
        ConfigValue configVal = config.getValue(path);
        if (configVal.valueType() != ConfigValueType.LIST) {
            vals.add(configVal.unwrapped().toString());
        } else {
            ConfigList configList = config.getList(path);
            for (ConfigValue configListVal : configList) {
                vals.add(configListVal.unwrapped().toString());
            }
        }
        return vals;
    }

    public static String configToString(Config config) {
        return configValueToString(config.root());
    }

    public static String configValueToString(ConfigValue config) {
        String hoconS = config.render(DEFAULT_RENDER_OPTIONS);
        return hoconS;
    }

    public static String get(ConfigObject confObject, String key) {
        if (!confObject.containsKey(key)) {
            return null;
        }
        return confObject.get(key).unwrapped().toString();
    }

    /**
     * Fails with the rendered value in the message, so a caller can see what was supplied instead
     * of an object.
     */
    public static Config configValueToConfig(ConfigValue configValue) {
        if (configValue.valueType() != ConfigValueType.OBJECT) {
            throw new DPBuddyException("Expected JSON/configuration object, the following value was "
                    + "provided instead: %s", configValueToString(configValue));
        }
        return ((ConfigObject) configValue).toConfig();
    }

    /**
     * Config is immutable, so the caller must use the returned Config. The path is a path
     * expression, so "a.b" creates a nested key b under a.
     */
    public static Config addToConfig(Config origConfig, String path, Object val) {
        ConfigValue configVal = ConfigValueFactory.fromAnyRef(val);
        return origConfig.withValue(path, configVal);
    }

    public static boolean isNull(ConfigValue configVal) {
        return configVal == null || configVal.valueType() == ConfigValueType.NULL;
    }

    public static boolean isPrimitiveType(ConfigValue configVal) {
        return (configVal != null)
                && (configVal.valueType() == ConfigValueType.NUMBER
                    || configVal.valueType() == ConfigValueType.STRING);
    }

    /**
     * Build the fall through hierarchy for config entries in the configuration. The fall through configuration
     * allows a more specific configuration to fall back to a more generic one.
     *
     * For example if there was commons.section1.section2 and just commons.section1 defined in the configuration,
     * the below code will fall through the keys from most specific (commons.section1.section2) to the more generic
     * one (commons.section1).
     *
     * Be default ConfigException.Missing is thrown when config.getConfig('commons.section1.section2') fails. This
     * method will return commons.section1 instead when looking for commons.section1.section2 key.
     *
     * @param origConfig
     *      The original configuration
     * @param path
     *      The paths that will be searched for including fall through behavior
     * @return
     *      A configuration hierarchy that will include all falled through configurations
     */
    public static Config buildFallbackHierarchy(Config origConfig, String path) {
        // A blank path has no keys to walk, so the config is returned unchanged.
        if (StringUtils.isBlank(path)) {
            return origConfig;
        }
        Config currentConfig = origConfig;
        // Each step uses the config built by the previous step. For path "commons.s1.s2", "s1" is
        // looked up in commons merged over the root. The first missing key ends the walk, keeping
        // the levels already merged.
        String[] pathKeys = StringUtils.splitByWholeSeparator(path, PATH_SEPARATOR);
        for (String pathKey : pathKeys) {
            if (!currentConfig.hasPath(pathKey)) {
                break;
            }
            // The narrower section comes first and the wider config is its fallback, so inner keys
            // win. getConfig throws ConfigException.WrongType if the key holds a non-object value.
            currentConfig = currentConfig.getConfig(pathKey).withFallback(currentConfig);
        }
        return currentConfig;
    }

    public static boolean isPathValidAndExists(Config config, String path) {
        boolean hasPath = false;
        try {
            // hasPath throws BadPath for a malformed expression such as "a..b", rather than
            // returning false.
            hasPath = config.hasPath(path);
        } catch (ConfigException.BadPath e) {
            // an invalid path is treated as a missing one
        }
        return hasPath;
    }

    /**
     * Use only if it is possible that config path refers to nested config structures and therefore the list needs
     * to be a flat list of [name, value] pairs.
     *
     * @param config
     *      Configuration to create a simple flat name value list from
     * @return
     *      A List of pairs, the left side being the key and the right side being the value
     */
    public static List<Pair<String, String>> configToNameStringValueList(Config config) {
        // Only root-level entries are read. Nested objects and lists are dropped, not flattened.
        Set<Map.Entry<String, ConfigValue>> rootEntries = config.root().entrySet();
        List<Pair<String, String>> nameValues = new ArrayList<>();
        for (Map.Entry<String, ConfigValue> entry : rootEntries) {
            ConfigValue configVal = entry.getValue();
            if (isNull(configVal)) {
                continue;
            }
            if (configVal.valueType() != ConfigValueType.OBJECT && configVal.valueType() != ConfigValueType.LIST) {
                String val = configVal.unwrapped().toString();
                nameValues.add(ImmutablePair.of(entry.getKey(), val));
            }
        }
        return nameValues;
    }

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

    public static Config loadConfigFromResource(String packageName, String hoconResource) {
        File hoconFile = FilePathUtils.absFileForResource(packageName, hoconResource);
        // parseFileAnySyntax accepts any of the supported syntaxes. resolve() substitutes ${...}
        // references and throws if one cannot be resolved.
        return ConfigFactory.parseFileAnySyntax(hoconFile).resolve();
    }
}
