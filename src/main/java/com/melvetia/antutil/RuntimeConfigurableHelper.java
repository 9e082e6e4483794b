/*
 * Reads the raw attributes of an Ant element through its RuntimeConfigurable and expands ${...}
 * property references against the given project, either for one attribute or for all of them.
 */
package com.melvetia.antutil;

import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.RuntimeConfigurable;

public class RuntimeConfigurableHelper {
	
	private RuntimeConfigurable runtimeConfigurable;
	
	private Project project;
	
	public RuntimeConfigurableHelper(Project project, RuntimeConfigurable rc) {
		this.project = project;
		this.runtimeConfigurable = rc;
	}
	
	public String getAttrValue(String attrName) {
		String val = (String)runtimeConfigurable.getAttributeMap().get(attrName);
		// An absent attribute comes back as null; otherwise the result is the text after property
		// expansion.
		if (val != null) val = project.replaceProperties(val);
		return val;
	}
	
	public Map<String,String> getAttrs() {
		Map<String,String> attrMap = new HashMap<String,String>();
		Map<String, Object> attributes = runtimeConfigurable.getAttributeMap();
		for (Map.Entry<String, Object> attr : attributes.entrySet()) {
			Object val = attr.getValue();
			// Only String values are expanded; any other object is stored unexpanded as its
			// toString() text.
			if (val instanceof String) {
				val = project.replaceProperties(val.toString());
			}
			attrMap.put(attr.getKey(),val.toString());
		}
		return attrMap;
	}
	

}
