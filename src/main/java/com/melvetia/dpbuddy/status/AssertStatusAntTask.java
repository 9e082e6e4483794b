/*
 * Takes a status class name and a Groovy boolean expression through setters that are also args4j
 * options. It checks that both are present, then runs AssertStatusCommand against the task's
 * device. A failed check ends the task through the exception that command throws, not through a
 * return value.
 */
package com.melvetia.dpbuddy.status;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

/**
 * Ant task implementation that fetches the status of the given status class and evaluates a Groovy expression
 * against each returned status object.
 */
public class AssertStatusAntTask extends BaseDPBuddyTask {

    private String clazz;
    private String expression;

    @Option(name = "-class", required = true, usage = "Status 'class' as defined in xml-mgmt.xsd.")
    public void setClass(String clazz) {
        this.clazz = clazz;
    }

    @Option(name = "-expression", required = true, usage = "A Groovy Boolean expression (has to return true or false).")
    public void setExpression(String expression) {
        this.expression = expression;
    }

    @Override
    public void executeDPTask() throws BuildException {

        this.validator.validateRequired(clazz, "class", "Status class");
        this.validator.validateRequired(expression, "expression", "Expression to verify status");
        // Both required checks run before this call, so AssertStatusCommand is never built when
        // the class or the expression is missing.
        this.validator.throwIfErrors();

        AssertStatusCommand assertStatusCommand = new AssertStatusCommand(clazz, expression);
        // The returned Boolean is ignored, since execute only returns TRUE or throws.
        assertStatusCommand.execute(getDevice());
    }

}
