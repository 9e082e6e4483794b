package com.melvetia.propmanagement;

/**
 * Turns a property expression into its resolved string.
 */
public interface ExpressionEvaluator {

    /**
     * Evaluates the given property expression.
     */
    public String evaluate(String expression);
}
