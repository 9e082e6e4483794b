package com.melvetia.hocon;

import com.melvetia.util.HoconUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.BuildException;

/**
 * Utilities for dealing with environment-based configurations in Hocon
 */
public class HoconEnvironmentUtils {
    private static final Log logger = LogFactory.getLog(HoconEnvironmentUtils.class);

    /**
     * Same keyword values as the constants in HoconAntPropertyProvider.
     */
    public static final String ENV_CASE_KEYWORD = "_env";
    public static final String DEFAULT_KEYWORD = "_default";

    /**
     * Returns the unwrapped value at the given path, resolving environment-specific values
     * (see {@link #getWrappedConfigValue(Config, String, String)}).
     *
     * @param config the configuration to get the value from
     * @param path the path of the value
     * @param environmentPrefix the environment prefix used to select an environment-specific value
     *
     * @return the unwrapped value, or null if there is none
     */
    public static Object getUnwrappedConfigValue(Config config, String path, String environmentPrefix) {
        Object val = null;
        ConfigValue configValue = getWrappedConfigValue(config, path, environmentPrefix);
        if (configValue != null) {
            // Objects unwrap to Maps and lists to Lists.
            val = configValue.unwrapped();
        }

        return val;
    }

    public static ConfigValue getWrappedConfigValue(Config config, String path, String environmentPrefix) {
        // Typesafe Config throws if the path is absent, so callers check that the path exists
        // first.
        ConfigValue configValue = config.getValue(path);

        if (configValue.valueType() == ConfigValueType.OBJECT) {
            Config configObject = config.getObject(path).toConfig();
            // Objects without _env, or with _env = false, are returned whole, including any
            // _default key.
            if (configObject.hasPath(ENV_CASE_KEYWORD) && configObject.getBoolean(ENV_CASE_KEYWORD)) {
                // The selected value is not checked again, so an _env object nested inside it is
                // returned as it is.
                configValue = getValueForEnv(configObject, environmentPrefix);
                if (configValue == null) {
                    String msg;
                    if (StringUtils.isBlank(environmentPrefix)) {
                        msg = String.format("Environment configuration property '%s' was requested, but the "
                                        + "environment ('dp.env') was not provided. You can also provide '%s' value "
                                        + "to resolve this", path, DEFAULT_KEYWORD);
                    } else {
                        msg = String.format("Environment configuration property '%s' doesn't have a value defined for "
                                        + "the environment '%s'. You can also provide '%s' value to resolve this",
                                path, environmentPrefix, DEFAULT_KEYWORD);
                    }

                    // A missing environment value with no _default fails the build instead of
                    // returning the whole object.
                    throw new BuildException(msg);
                }
            }
        }

        return configValue;
    }

    private static ConfigValue getValueForEnv(Config config, String environmentPrefix) {
        ConfigValue val = null;

        // The environment key wins over _default; a blank prefix goes straight to _default. E.g.
        // prefix "prod" with only dev and _default yields the _default value.
        if (StringUtils.isNotBlank(environmentPrefix) && config.hasPath(environmentPrefix)) {
            val = config.getValue(environmentPrefix);
        } else if (config.hasPath(DEFAULT_KEYWORD)) {
            val = config.getValue(DEFAULT_KEYWORD);
        }

        return val;
    }

    /**
     * Finds an environment by searching the root objects of the configuration for one matching the host. If such an
     * environment exists, returns an {@link HoconUtils.ConfObjWithKey} containing the root object key and associated
     * {@link ConfigObject}, or null if it couldn't be found.
     *
     * @param config the configuration to search in
     * @param host     the host to search for
     *
     * @return the root object key and associated {@link ConfigObject} for that key, or
     * null if none could be found
     */
    public static HoconUtils.ConfObjWithKey findEnvironmentByHost(Config config, String host) {
        // every object at the root is a candidate environment
        Set<Map.Entry<String, ConfigValue>> rootEntries = config.root().entrySet();
        // The first matching root object is returned; if several match, the winner depends on
        // entrySet iteration order.
        for (Map.Entry<String, ConfigValue> entry : rootEntries) {
            ConfigValue configVal = entry.getValue();
            if (configVal != null && configVal.valueType() == ConfigValueType.OBJECT) {
                ConfigObject configObj = (ConfigObject) configVal;
                if (matchesHost(configObj, host)) {
                    return new HoconUtils.ConfObjWithKey(entry.getKey(), configObj);
                }
            }
        }

        return null;
    }

    /**
     * If the given environment configuration (<code>envConf</code>) matches the host then true is returned;
     * otherwise false is returned. The first of the keys <code>host</code>, <code>dpHost</code> or
     * <code>dpUrl</code> present in the environment is compared with the host.
     *
     * @param envConf    the environment configuration to search
     * @param hostToMatch the host to match
     *
     * @return true if the environment matches on the first present field, false otherwise
     */
    private static boolean matchesHost(ConfigObject envConf, String hostToMatch) {
        // Only the requested host is trimmed, not the configured values.
        hostToMatch = StringUtils.trim(hostToMatch);
        String host = HoconUtils.get(envConf, "host");
        if (host != null) {
            // Only the first present key decides the result; a mismatch here does not fall back to
            // dpHost or dpUrl.
            return host.equalsIgnoreCase(hostToMatch);
        } else {
            host = HoconUtils.get(envConf, "dpHost");
            if (host != null) {
                return host.equalsIgnoreCase(hostToMatch);
            } else {
                String url = HoconUtils.get(envConf, "dpUrl");
                if (url != null) {
                    // Substring match: "dp1" also matches a dpUrl containing "dp12:5550".
                    return StringUtils.containsIgnoreCase(url, hostToMatch);
                }
            }
        }

        return false;
    }

}
