package com.melvetia.propmanagement;

/**
 * Call initialize with a source before getAll.
 */
public interface PropRepository {

    /**
     * initializes repository from given source
     */
    void initialize(Object source);

    /**
     * creates property set from current repository
     */
    public PropSet getAll();
}
