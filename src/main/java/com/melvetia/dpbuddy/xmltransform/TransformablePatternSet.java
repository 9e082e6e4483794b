/*
 * Keeps an optional transform container next to Ant's include and exclude patterns, so that a
 * nested transform element can be attached to a pattern set and read back later through the
 * getter.
 */
package com.melvetia.dpbuddy.xmltransform;

import org.apache.tools.ant.types.PatternSet;

/**
 * Extends the PatternSet to support transformations.
 */
public class TransformablePatternSet extends PatternSet {
    
    private TransformActionContainer transformActionContainer;
    
    public TransformActionContainer createTransform() {
        // The result replaces the field and is returned to Ant, which then configures it.
        this.transformActionContainer = TransformActionContainer.createTransformOnlyIfNull(this.transformActionContainer);
        return transformActionContainer;
    }

    public TransformActionContainer getTransform() {
        return this.transformActionContainer;
    }

    public void setTransform(TransformActionContainer transformActionContainer) {
        this.transformActionContainer = transformActionContainer;
    }

    
}
