/*
 * Ant property evaluator that resolves a name by looking it up under configured prefixes.
 * Selectors map a name to a dot-separated prefix. evaluate first tries the selector named by the
 * property's first segment, then the 'any' selector. Each lookup walks the prefix from longest to
 * shortest against the helper's properties. Returning null leaves the property unresolved by this
 * evaluator.
 */
package com.melvetia.propertyselector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.PropertyHelper;
import org.apache.tools.ant.PropertyHelper.PropertyEvaluator;

public class PrefixedPropertyProvider implements PropertyProvider, PropertyEvaluator {
    
    final Log logger = LogFactory.getLog(getClass());

    public static final String DEFAULT_SEPARATOR = ".";	//default separator used to add prefix before property name

    public static final String ANY_SELECTOR_NAME = "any";

	public static final String PROPERTY_PROVIDER_TRACE_PROP_NAME = "dpbuddy.trace.properties";

	private String prefixSeparator = DEFAULT_SEPARATOR;
	private Map<String,String> selectors = new HashMap<String,String>();
    
    
    @Override
    public void setSelectors(Map<String, String> newSelectors) {
        // New entries merge into the existing map and overwrite same-named selectors. Blank values
        // are removed afterwards, so those names no longer match any property.
        selectors.putAll(newSelectors);
        removeEmpty();
    }
    
    private void removeEmpty() {
        List<String> emptySelectors = new ArrayList<String>();
        for(Map.Entry<String, String> entry : selectors.entrySet()) {
            if(StringUtils.isBlank(entry.getValue())) {
                emptySelectors.add(entry.getKey());
            }
        }
        //remove empty selectors as we don't care about them
        for(String emptySelectorKey: emptySelectors) {
            selectors.remove(emptySelectorKey);
        }
    }
    

    /**
     * <p>Resolves the property by looking it up under the prefixes of the matching selector,
     * falling back to the "any" selector.
     */
	@Override
	@SuppressWarnings("rawtypes")
    public Object evaluate(String propertyName, PropertyHelper propertyHelper) {
  	    Object value = null;

        // The trace property itself is never resolved through prefixes.
        if(PROPERTY_PROVIDER_TRACE_PROP_NAME.equalsIgnoreCase(propertyName)) {
			return null;
		}
        String selectorName = getSelectorFromPropertyName(propertyName);
        if(selectorName!=null) {
       		// The full name, including its selector segment, is appended to the selector's prefix.
       		String propertyNameToSearch = propertyName;
			value=getPropertyValue(propertyHelper, selectorName, propertyNameToSearch);
        }
        if(value==null && selectors.containsKey(ANY_SELECTOR_NAME)) {
            value=getPropertyValue(propertyHelper, ANY_SELECTOR_NAME, propertyName);
        }

		return value;
	}
	
	private Object getPropertyValue(PropertyHelper propertyHelper, String selectorName,String propertyName) {
		String propValue=null;
        String currentPrefix=selectors.get(selectorName);
        // Example: prefix 'prod.eu' and name 'db.url' tries 'prod.eu.db.url', then 'prod.db.url',
        // then stops because cutLastPrefix returns null. The loop also stops at the first non-null
        // value.
        while(StringUtils.isNotBlank(currentPrefix) && propValue==null) {
        	String prefixedPropertyName = currentPrefix+prefixSeparator+propertyName;
			propValue = (String)propertyHelper.getProperties().get(prefixedPropertyName);
			String displayedPropValue = propValue;
			// Names containing 'password' (case-sensitive) have their value shown as asterisks in
			// the debug log.
			if(propertyName.contains("password")) {
				displayedPropValue = "***";
			}
			if(propValue!=null) {
			    logger.debug(String.format("Resolved property '%s'. Prefix: '%s' Value: '%s'", propertyName, currentPrefix, displayedPropValue));
            }
			currentPrefix = cutLastPrefix(currentPrefix);
        }
		return propValue;
	}

	private String cutLastPrefix(String prefixesString) {
        // Returns null when there is no '.' or when it is the first character, and that ends the
        // lookup loop.
        int lastPrefixPos = prefixesString.lastIndexOf('.');
        if(lastPrefixPos<=0) {
            return null;
        }else {
            return prefixesString.substring(0, lastPrefixPos);
        }
	}

	private String getSelectorFromPropertyName(String name) {
		// A name without a separator is taken whole as the candidate: 'web.port' gives 'web', and
		// 'web' also gives 'web'.
		String prefix=StringUtils.substringBefore(name, prefixSeparator);
		if(selectors.containsKey(prefix)) {
			return prefix;
		}
		return null;
	}

	@SuppressWarnings("unused")
	private boolean isPropertyTraceEnabled(Project project) {
		return Project.toBoolean(project.getProperty(PROPERTY_PROVIDER_TRACE_PROP_NAME));
	}



}
