/*
 * Ant task that points property resolution at a single environment prefix. execute sets up logging
 * and rejects a missing prefix. Unresolved ${...} segments are removed from the prefix. An
 * evaluator of the configured class is then fetched from the project's references, or created and
 * cached there. When the evaluator accepts selectors, it gets the prefix as its "any" selector,
 * and it is then added to the project's PropertyHelper. The logger is deregistered in a finally
 * block.
 */
package com.melvetia.propertyselector;

import com.melvetia.antutil.AntCommonsLogger;
import com.melvetia.antutil.AntUtils;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.PropertyHelper;
import org.apache.tools.ant.PropertyHelper.PropertyEvaluator;
import org.apache.tools.ant.Task;

public class EnvironmentAntTask  extends Task {

	/**
	 * Base of the project reference key; the provider class name is appended to it, so each
	 * provider class gets its own cached instance.
	 */
	private static final String EVALUATOR_REF_NAME="com.melvetia.PropertyProvider";
	public static final String DEFAULT_PROVIDER_CLASS_NAME = PrefixedPropertyProvider.class.getName();
	private String providerClass=DEFAULT_PROVIDER_CLASS_NAME;
	private String prefix;
	
	public EnvironmentAntTask() {
		AntCommonsLogger.init("com.melvetia");
	}
	
	public void setPrefix(String envPrefix) {
		prefix=envPrefix;
	}
	
	public void setProviderClass(String providerClass) {
		this.providerClass = providerClass;
	}
	
	@Override
	public void execute() throws BuildException {
		BaseDPBuddyTask.setUpLogging(getProject());
		if(prefix==null) {
			throw new BuildException("Environment prefix is required");
		}
		try {
			setUpPropertyProvider();
		} finally {
			AntCommonsLogger.deregister();
		}
	}
	
	private void setUpPropertyProvider() {
		PropertyEvaluator provider = obtainPropertyProvider();
		String prefix2 = cleanUpPrefix(prefix);
		if(!prefix2.equals(prefix)) {
			getProject().log(String.format("Environment prefix '%s' contained unresolved variables; it was transformed to '%s'", prefix,prefix2), Project.MSG_DEBUG);
		}
		getProject().log("Setting environment prefix to '"+prefix2+"'");
		// An evaluator that does not implement PropertyProvider is still registered, but it never
		// receives the prefix.
		if(provider instanceof PropertyProvider) {
			Map<String,String> selectors = new HashMap<String, String>();
			selectors.put(PrefixedPropertyProvider.ANY_SELECTOR_NAME, prefix2);
			((PropertyProvider)provider).setSelectors(selectors);
		}
		//add to the project's property helper
		PropertyHelper propertyHelper = PropertyHelper.getPropertyHelper(getProject());
		propertyHelper.add(provider);		
	}
	
	private PropertyEvaluator obtainPropertyProvider() {
		String evaluatorRefName = EVALUATOR_REF_NAME+"_"+providerClass;
		PropertyEvaluator provider = (PropertyEvaluator)getProject().getReference(evaluatorRefName);
		
		// The first run in a project creates the provider by class name and stores it, so later
		// runs in the same project reuse that instance.
		if(provider==null) {
			getProject().log("Setting property provider to: "+providerClass, Project.MSG_DEBUG);
			provider = (PropertyEvaluator) AntUtils.instantiateClass(providerClass);
			getProject().addReference(evaluatorRefName, provider);
		}
		return provider;
	}
	
	private String cleanUpPrefix(String prefix) {
		final String separator = ".";
		// Adjacent separators count as one, so empty segments vanish. Each segment is trimmed, any
		// segment starting with '${' is dropped, and the rest are rejoined with dots, e.g.
		// 'dev.${region}.app' becomes 'dev.app'.
		String[] prefixTokens = StringUtils.splitByWholeSeparator(prefix, separator);
		StringBuilder cleanPrefix = new StringBuilder();
		for(String token : prefixTokens) {
			token = token.trim();
			if(token.startsWith("${")) {
				continue;
			}
			if(cleanPrefix.length()>0) {
				cleanPrefix.append(separator);
			}
			cleanPrefix.append(token);
		}
		return cleanPrefix.toString();
	}

}
