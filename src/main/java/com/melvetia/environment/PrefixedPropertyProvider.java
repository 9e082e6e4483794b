/*
 * Ant property evaluator that resolves a plain property name under a selected environment prefix,
 * falling back from the most specific prefix to its parents. Selectors map a name to a prefix, and
 * setSelector replaces them all with a single 'any' entry. For each prefix tried, a project
 * reference named after the prefix is consulted as a Map first; otherwise the Ant property
 * 'prefix.name' is read. A null result leaves the property to other evaluators.
 */
package com.melvetia.environment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.PropertyHelper;

public class PrefixedPropertyProvider implements PropertyProvider, PropertyHelper.PropertyEvaluator {
    final Log logger = LogFactory.getLog(getClass());
    public static final String DEFAULT_SEPARATOR = ".";
    public static final String ANY_SELECTOR_NAME = "any";
    private static final String PROPERTY_PROVIDER_TRACE_PROP_NAME = "dpbuddy.trace.properties";

    private final String prefixSeparator = DEFAULT_SEPARATOR;

    private final Map<String, String> selectors = new HashMap<>();

    public PrefixedPropertyProvider() {

    }

    /**
     * Replaces the whole selector map and then drops entries whose prefix is blank.
     */
    private void setSelectors(Map<String, String> newSelectors) {
        selectors.clear();
        selectors.putAll(newSelectors);
        removeEmpty();

    }


    @Override
    public void setSelector(String prefix) {
        selectors.clear();
        selectors.put(ANY_SELECTOR_NAME, prefix);
    }

    @Override
    public String getSelector() {
        return selectors.get(ANY_SELECTOR_NAME);
    }

    private void removeEmpty() {
        List<String> emptySelectors = new ArrayList<>();
        for (Map.Entry<String, String> entry: selectors.entrySet()) {
            if (StringUtils.isBlank(entry.getValue())) {
                emptySelectors.add(entry.getKey());
            }
        }
        for (String emptySelectorKey: emptySelectors) {
            selectors.remove(emptySelectorKey);
        }
    }

    @Override
    public Object evaluate(String propertyName, PropertyHelper propertyHelper) {
        Object value = null;

        // The trace setting itself is never looked up through prefixes.
        if (PROPERTY_PROVIDER_TRACE_PROP_NAME.equalsIgnoreCase(propertyName)) {
            return null;
        }

        // A name whose first dot-separated segment is a selector key is tried with that selector
        // first; if that gives nothing, the 'any' selector is tried.
        String selectorName = getSelectorFromPropertyName(propertyName);
        if (selectorName != null) {
            value = getPropertyValue(propertyHelper, selectorName, propertyName);
        }

        if ((value == null) && (selectors.containsKey(ANY_SELECTOR_NAME))) {
            value = getPropertyValue(propertyHelper, ANY_SELECTOR_NAME, propertyName);
        }

        return value;
    }

    private Object getPropertyValue(PropertyHelper propertyHelper, String selectorName, String propertyName) {
        String propValue = null;
        String currentPrefix = selectors.get(selectorName);

        // Walk up the prefix hierarchy until the property is resolved
        while (StringUtils.isNotBlank(currentPrefix) && (propValue == null)) {

            // A reference found under the prefix is read as a Map and its value converted with
            // toString.
            Map<String, Object> propMap = (Map<String, Object>) propertyHelper.getProject().getReference(currentPrefix);
            if (propMap != null) {
                Object mapValue = propMap.get(propertyName);
                propValue = mapValue != null ? mapValue.toString() : null;
            } else {

                String prefixedPropertyName = currentPrefix + prefixSeparator + propertyName;
                propValue = (String) propertyHelper.getProperties().get(prefixedPropertyName);
            }

            String displayedPropValue = propValue;
            // Values of names containing 'password' are masked in the debug log.
            if (propertyName.contains("password")) {
                displayedPropValue = "***";
            }
            if (propValue != null) {
                logger.debug(String.format("Resolved property '%s'. Prefix: '%s' Value: '%s'", propertyName, currentPrefix, displayedPropValue));
            }

            currentPrefix = cutLastPrefix(currentPrefix);
        }

        return propValue;
    }


    private String cutLastPrefix(String prefixesString) {
        // A position of 0 or less means no dot or only a leading one, which ends the walk:
        // 'prod.eu' gives 'prod', and 'prod' gives null.
        int lastPrefixPos = prefixesString.lastIndexOf('.');
        if (lastPrefixPos <= 0) {
            return null;
        }
        return prefixesString.substring(0, lastPrefixPos);
    }

    private String getSelectorFromPropertyName(String name) {
        // substringBefore returns the whole name when it has no dot, so an undotted name equal to
        // a selector key also counts as a selector.
        String prefix = StringUtils.substringBefore(name, prefixSeparator);
        if (selectors.containsKey(prefix)) {
            return prefix;
        }
        return null;
    }


}
