package com.melvetia.dpbuddy.ant;

/**
 * Ant task that doesn't do anything by itself; it serves as a placeholder
 * for nested custom types (e.g. DynamicElementNS implementors) so that they
 * can be passed to other tasks.
 */
public class NoOpTask extends BaseDPBuddyTask
{

    /**
     * Intentionally empty; the task only hosts nested types.
     */
    @Override
    protected void executeDPTask() 
    {}

}
