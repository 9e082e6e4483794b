/*
 * Exposes an Ant project's properties as a prop set, with lookups and the returned evaluator both
 * reading that same project.
 */
package com.melvetia.propmanagement.ant;

import com.melvetia.propmanagement.ExpressionEvaluator;
import com.melvetia.propmanagement.PropSet;

import org.apache.tools.ant.Project;

public class AntPropSet implements PropSet {

    private Project project;

    public AntPropSet(Project project) {
        this.project = project;
    }

    @Override
    public String get(String name) {
        // Yields null when the project defines no such property.
        return project.getProperty(name);
    }

    @Override
    public ExpressionEvaluator getPropExpressionEvaluator() {
        return new AntExpressionEvaluator(project);
    }
}
