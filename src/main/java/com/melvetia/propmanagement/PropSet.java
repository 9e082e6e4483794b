/*
 * Looks up a property value by name and exposes the evaluator used for property expressions.
 */
package com.melvetia.propmanagement;

public interface PropSet {
    
    String get(String propName);

    ExpressionEvaluator getPropExpressionEvaluator();
}
