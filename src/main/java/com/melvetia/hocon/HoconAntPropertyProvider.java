package com.melvetia.hocon;

import com.melvetia.util.DecryptionUtils;
import com.melvetia.util.HoconUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;

import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.PropertyHelper;

/**
 * A {@link org.apache.tools.ant.PropertyHelper.PropertyEvaluator} for Ant that performs Ant variable substitution
 * against a Hocon/Typesafe configuration, and also supports environment-specific configuration.
 * <p>
 * A configuration object that contains <code>_env = true</code> is treated as environment-specific: its value is
 * taken from the key matching the environment prefix, or from the <code>_default</code> key otherwise. For example:
 *
 * <pre>
 *     {@code
 *     myVar {
 *         _env = true
 *         dev = "/dev/value"
 *         test = "/test/value"
 *         _default = "/default/value"
 *     }
 *     }
 * </pre>
 * <p>
 * then the value '/test/value' will be used if the environment prefix is set to 'test'.
 * <p>
 * Configurations pushed via {@link #pushConfig(Config)} are searched first; the current (base) configuration is
 * searched last.
 * <p>
 * If a user property with the same name (or the name qualified with the environment prefix) is set, this provider
 * does not define the variable so the user property takes precedence.
 * <p>
 * String values are automatically decrypted unless <code>autoDecrypt</code> is set to false in the configuration.
 */
public class HoconAntPropertyProvider implements PropertyHelper.PropertyEvaluator {
    private static final String TRACE_PROP_NAME = "dpbuddy.config.trace";
    private static final String ENABLE_AUTO_DECRYPTION = "autoDecrypt";
    private final Log logger = LogFactory.getLog(this.getClass());
    /**
     * Holds every added configuration, newest first; it is kept unresolved and is the source each
     * time the base frame is rebuilt.
     */
    private Config origConfig = ConfigFactory.empty();
    private String environmentPrefix;
    /**
     * The last element is always the base frame (resolved current configuration); pushed scopes
     * sit in front of it and are searched first.
     */
    private Deque<Config> configScopes = new ArrayDeque<Config>();

    public static final String ENV_CASE_KEYWORD = "_env";
    public static final String DEFAULT_KEYWORD = "_default";

    /**
     * Default constructor so empty configuration is used, and allows clients to add or set additional
     * configuration.
     */
    public HoconAntPropertyProvider() {
        // Seeds the base frame so getCurrentConfig never sees an empty deque.
        setCurrentConfig(origConfig);
    }

    /**
     * Sets the environment prefix when evaluating specific path elements in the Hocon configuration. Some path elements
     * are specific to an environment, and the environment prefix is consulted to resolve those elements.
     *
     * @param prefix the prefix to use as the environment for resolving configuration
     */
    public void setEnvironmentPrefix(String prefix) {
        this.environmentPrefix = prefix;
        // Rebuilds the base frame from origConfig, so any narrowing done earlier by setScope is
        // discarded.
        setCurrentConfig(origConfig);
    }

    public void addConfig(Config config) {
        // The new config wins on conflicts, e.g. adding a.x = 1 and then a.x = 2 leaves a.x = 2.
        origConfig = config.withFallback(origConfig);
        setCurrentConfig(origConfig);
    }

    public void pushConfig(Config config) {
        // Pushed configs are used as given: they are not resolved and get no environment fallback
        // hierarchy.
        configScopes.addFirst(config);
    }

    public void popConfig() {
        // Each pop must pair with an earlier push; otherwise the base frame itself is removed and
        // getCurrentConfig fails.
        configScopes.removeFirst();
    }

    public void setScope(String path) {
        // The scope's keys shadow root keys, e.g. scope "dev" makes "host" read "dev.host". The
        // path must exist and hold an object, otherwise Typesafe Config throws.
        Config configWithFallback = getCurrentConfig().getConfig(path).withFallback(getCurrentConfig());
        setCurrentConfig(configWithFallback);
    }

    @Override
    public Object evaluate(String propertyName, PropertyHelper propertyHelper) {
        if (isOverrideAvailable(propertyName, propertyHelper)) {
            // this provider is in the chain, but allow property override user supplied property first
            return null;
        } else {
            // no user override, look the value up in the configuration
            return getValueFromConfig(propertyName);
        }
    }

    /**
     * Returns true if an override exists for the given property. Checks for the presence of both the actual property
     * name, and also the "environment qualified" property name should one exist.
     *
     * @param propertyName   non-environment qualified property name to check
     * @param propertyHelper the property helper to query
     * @return true if a property value is found for either <code>propertyName</code> or the fully qualified for
     * this environment. If this value is true, it indicates that the user explicitly set the property, and we should
     * respect that over the hocon configuration of the property.
     */
    private boolean isOverrideAvailable(String propertyName, PropertyHelper propertyHelper) {
        Object propVal = propertyHelper.getUserProperty(propertyName);

        if (propVal == null && StringUtils.isNotBlank(environmentPrefix)) {
            // With prefix "test", property "dpHost" is also overridden by a user property
            // "test.dpHost".
            propVal = propertyHelper.getUserProperty(environmentPrefix + "." + propertyName);
        }

        return propVal != null;
    }

    /**
     * Gets the value at the given hocon path, taking into account the following:
     * <ul>
     *     <li>Environment prefix (for retrieving env-specific properties)</li>
     *     <li>
     *         encrypted passwords by passing the value through {@link DecryptionUtils#decryptIfEncrypted(String)}
     *     </li>
     * </ul>
     *
     * @param path the Hocon path to the property value to get
     *
     * @return the value at the given path, or null if none is found
     */
    private Object getValueFromConfig(String path) {
        // While no configuration has been added, nothing is looked up, not even in pushed scopes.
        if (!origConfig.isEmpty() && !StringUtils.isBlank(path)) {
            Object val = null;
            // The first scope containing the path wins; the base frame is last.
            for (Config config : configScopes) {
                if (HoconUtils.isPathValidAndExists(config, path)) {
                    val = HoconEnvironmentUtils.getUnwrappedConfigValue(config, path, environmentPrefix);
                    break;
                }
            }

            // auto-decrypt any encrypted passwords
            if (val != null && val instanceof String && isAutoDecrypt()) {
                // Only strings are decrypted; numbers, lists and objects are returned as they are.
                val = DecryptionUtils.decryptIfEncrypted((String) val);
            }

            return val;
        }

        return null;
    }

    /**
     * Returns true if the path exists in the configuration, taking into account the environment prefix if one
     * is present and the path supports it.
     *
     * @param path non-environment qualified path
     * @return true if the the path exists in this configuration
     */
    public boolean isPathValidAndExists(String path) {
        // Also true for values that need decryption, since the decrypted lookup is the one
        // checked.
        return getValueFromConfig(path) != null;
    }

    private boolean isAutoDecrypt() {
        // Decryption is on when the key is absent; any non-boolean value, such as the quoted
        // string "true", switches it off.
        boolean enabled = true;

        // The flag is read only from the base frame, never from pushed scopes.
        Config config = getCurrentConfig();

        if (HoconUtils.isPathValidAndExists(config, ENABLE_AUTO_DECRYPTION)) {
            Object val = HoconEnvironmentUtils.getUnwrappedConfigValue(config, ENABLE_AUTO_DECRYPTION,
                    environmentPrefix);
            enabled = val instanceof Boolean && (Boolean) val;
        }

        return enabled;
    }

    public ConfigValue getWrappedConfigValue(String path) {
        return HoconEnvironmentUtils.getWrappedConfigValue(getCurrentConfig(), path, environmentPrefix);
    }

    Deque<Config> getScopes() {
        return configScopes;
    }

    private void setCurrentConfig(Config config) {
        // Tracing is checked before and after resolution, so a trace flag set through a
        // substitution still takes effect after resolving.
        if (isTraceEnabled(config)) {
            logger.info("Setting config to:\n" + HoconUtils.configToString(config));
        }

        // Substitutions are resolved before the environment hierarchy is built, so references see
        // the whole configuration.
        config = config.resolve();

        if (isTraceEnabled(config)) {
            if (!config.isEmpty()) {
                logger.info("Configuration after variable substitution:\n" + HoconUtils.configToString(config));
            }
        }

        // Checked against null only, so a blank prefix still builds the hierarchy.
        if (environmentPrefix != null) {
            config = HoconUtils.buildFallbackHierarchy(config, environmentPrefix);
        }

        // replace base frame with new one
        configScopes.pollLast();
        configScopes.addLast(config);
    }

    public Config getCurrentConfig() {
        return configScopes.getLast();
    }

    private boolean isTraceEnabled(Config config) {
        // getBoolean throws if the trace key holds a value that is not a boolean.
        try {
            return config.hasPath(TRACE_PROP_NAME) && config.getBoolean(TRACE_PROP_NAME);
        } catch (ConfigException.NotResolved e) {
            // The flag is not resolved yet; it is checked again after resolution.
            return false;
        }
    }

}
