/*
 * Serves prop sets from the Ant project that initialize stores, so initialize must run before
 * getAll.
 */
package com.melvetia.propmanagement.ant;

import com.melvetia.propmanagement.PropRepository;
import com.melvetia.propmanagement.PropSet;

import org.apache.tools.ant.Project;

public class AntPropRepository implements PropRepository {

    protected Project project;

    @Override
    public PropSet getAll() {
        return new AntPropSet(project);
    }

    @Override
    public void initialize(Object executionContext) {
        // A context that is not an Ant Project fails here with ClassCastException.
        this.project = (Project) executionContext;
    }    
}
