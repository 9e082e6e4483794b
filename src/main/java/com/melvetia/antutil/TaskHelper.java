/*
 * Substitutes Ant property references in a task's attribute values and later puts the raw text
 * back. resolveAttrs rewrites each String attribute containing "${", saves its raw value and
 * reconfigures the task; restoreResolvedAttrs writes the saved values back and reconfigures again,
 * so it must follow resolveAttrs on the same helper.
 */
package com.melvetia.antutil;

import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.Task;

public class TaskHelper {
	private Project     project;
	private Task        task;
	
	public TaskHelper(Project project, Task task) {
		this.project = project;
		this.task    = task;
	}

	// original (unresolved) attribute values, keyed by attribute name
	private Map<String, String> resolvedAttrs = new HashMap<String, String>();
	
	public void resolveAttrs() {
	    RuntimeConfigurable runtimeConfigurable = task.getRuntimeConfigurableWrapper();

	    // Clearing discards values saved by an earlier call.
	    resolvedAttrs.clear();
	    Map<String, Object> attributes = runtimeConfigurable.getAttributeMap();

	    for(Map.Entry<String, Object> attr: attributes.entrySet()) {
	        Object val = attr.getValue();
 
	        if (val instanceof String) {
	            // Non-String values are skipped, so "${build.dir}/lib" with build.dir=out becomes
	            // "out/lib".
	            if (((String)val).contains("${")) {
	                String newVal = project.replaceProperties(val.toString());

	                runtimeConfigurable.setAttribute(attr.getKey(), newVal);
	                resolvedAttrs.put(attr.getKey(), (String)val);
	            }
	        }
	    }

	    // The task is reconfigured only when at least one attribute changed.
	    if(resolvedAttrs.size() > 0) {
	        task.reconfigure();
	    }
	}

	public void restoreResolvedAttrs() {
	    RuntimeConfigurable runtimeConfigurable = task.getRuntimeConfigurableWrapper();

	    for (Map.Entry<String, String> attr: resolvedAttrs.entrySet()) {
	        runtimeConfigurable.setAttribute(attr.getKey(), attr.getValue());
	    }

	    if(resolvedAttrs.size() > 0) {
	        task.reconfigure();
	    }
	}
}
