/*
 * Adapts an Ant project to the generic expression evaluator, handing all substitution to the
 * project.
 */
package com.melvetia.propmanagement.ant;

import com.melvetia.propmanagement.ExpressionEvaluator;

import org.apache.tools.ant.Project;

public class AntExpressionEvaluator implements ExpressionEvaluator {

    private Project project;
    
    public AntExpressionEvaluator(Project project) {
        this.project = project;
    }

    @Override
    public String evaluate(String expression) {
        // Ant replaces each property reference with that property's current value in the project.
        return project.replaceProperties(expression);
    }
}
