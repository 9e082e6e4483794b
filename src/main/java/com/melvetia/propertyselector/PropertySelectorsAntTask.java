/*
 * Ant task that registers a prefix-based property evaluator. Its selectors come from nested
 * selector elements and from the task's own attributes. execute sets up logging and wraps the
 * runtime configuration. It then fetches or creates the evaluator cached in the project's
 * references under a key per provider class. The evaluator gets the merged selector map when it
 * accepts one and is added to the project's PropertyHelper. The logger is deregistered in a
 * finally block.
 */
package com.melvetia.propertyselector;

import com.melvetia.antutil.AntCommonsLogger;
import com.melvetia.antutil.AntUtils;
import com.melvetia.antutil.RuntimeConfigurableHelper;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.PropertyHelper;
import org.apache.tools.ant.PropertyHelper.PropertyEvaluator;
import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.Task;

public class PropertySelectorsAntTask extends Task {

    
    private Log logger;
    public static final String PROVIDER_CLASS_ATTR_NAME="providerClass";
    private static final String EVALUATOR_REF_NAME="com.melvetia.PropertyProvider";
	public static final String DEFAULT_PROVIDER_CLASS_NAME = PrefixedPropertyProvider.class.getName();

	

    /**
     * Holds one entry per nested selector element, added through addConfiguredSelector.
     */
    private List<PropertySelector> selectors=new ArrayList<PropertySelector>();
    private RuntimeConfigurableHelper runtimeConfiguration;
    
    public PropertySelectorsAntTask() {
        logger = AntCommonsLogger.init("com.melvetia");
    }
    
	
    /**
     * Declaration order is kept, so a later selector with the same name wins when the map is
     * built.
     */
    public void addConfiguredSelector(PropertySelector propertySelector) {
        selectors.add(propertySelector);
    }	

    /**
     * Does nothing; the attributes are read from the runtime configurable wrapper in execute().
     */
    public void maybeConfigure() throws BuildException{
        
    }

    @Override
    public void execute() throws BuildException {
        BaseDPBuddyTask.setUpLogging(getProject());
        // Must be created before setUpPropertyProvider, which reads the attributes through it.
        runtimeConfiguration = new RuntimeConfigurableHelper(getProject(),getRuntimeConfigurableWrapper());
        try {
            setUpPropertyProvider();
        } finally {
            AntCommonsLogger.deregister();
        }
    }
    
	private void setUpPropertyProvider() {
		Project project = getProject();
		PropertyEvaluator provider = obtainPropertyProvider();
		project.log("Setting property selectors: "+selectors, Project.MSG_VERBOSE);
		// An evaluator that does not implement PropertyProvider is added without selectors.
		if(provider instanceof PropertyProvider) {
		    ((PropertyProvider)provider).setSelectors(propertySelectorsToMap());
		}		
		PropertyHelper propertyHelper = PropertyHelper.getPropertyHelper(getProject());
		propertyHelper.add(provider);
	}
	
	private Map<String, String> propertySelectorsToMap() {
	    Map<String, String> selectorMap = new HashMap<String,String>();
	    for(PropertySelector selector : selectors) {
	        selectorMap.put(selector.getName(), selector.getValue());
	    }
	    //task attributes (except the provider class) are used as selectors too
	    Map<String,String> attrMap = runtimeConfiguration.getAttrs();
	    // The providerClass attribute only chooses the class and must not become a selector.
	    attrMap.remove(PROVIDER_CLASS_ATTR_NAME);
	    
	    // Attributes are merged last, so they override nested selectors of the same name. For
	    // example, a nested selector env=dev plus an attribute env="prod" leaves env mapped to
	    // prod.
	    selectorMap.putAll(attrMap);
	    logger.debug("Following property selectors have been setup: "+selectorMap);
	    return selectorMap;
	}

    private PropertyEvaluator obtainPropertyProvider() {
        String providerClassName = getProviderClassName();
        // The key is built the same way as in EnvironmentAntTask, so both tasks share one instance
        // of a given provider class within a project.
        String evaluatorRefName = EVALUATOR_REF_NAME+"_"+providerClassName;
		PropertyEvaluator provider = (PropertyEvaluator)getProject().getReference(evaluatorRefName);
		if(provider==null) {
			provider = (PropertyEvaluator) AntUtils.instantiateClass(providerClassName);
			getProject().addReference(evaluatorRefName, provider);
		}
		return provider;
	}


    /**
     * Reads the providerClass attribute, falling back to the default provider class.
     */
    public String getProviderClassName() {
        RuntimeConfigurable configurator = getRuntimeConfigurableWrapper();
        String providerClassName=(String)configurator.getAttributeMap().get(PROVIDER_CLASS_ATTR_NAME);
        if(providerClassName==null) {
        	providerClassName=DEFAULT_PROVIDER_CLASS_NAME; 
		}
        return providerClassName;
    }

}
