/*
 * Binds a command name to the Ant task that runs it, with an optional description and usage
 * example, and sets that name as the task's name when the definition is built.
 */
package com.melvetia.dpbuddy.cli;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

/**
 * Definition of a CLI command.
 */
public class CliCommandDef {

    private String name;
    private BaseDPBuddyTask antTask;
    private String desc;
    private String example;

    public CliCommandDef(String name, BaseDPBuddyTask antTask) {
        // The description and example stay null here.
        this(name, antTask, null, null);
    }

    public CliCommandDef(String name, BaseDPBuddyTask antTask, String desc, String example) {
        this.name = name;
        this.antTask = antTask;
        // The task must not be null, because its name is set here.
        this.antTask.setTaskName(name);
        this.desc = desc;
        this.example = example;
    }

    public String getName() {
        return name;
    }

    public BaseDPBuddyTask getAntTask() {
        return antTask;
    }

    public String getDesc() {
        return desc;
    }

    public String getExample() {
        return example;
    }
}
