package com.melvetia.dpbuddy.action;

import com.melvetia.antutil.RuntimeConfigurableHelper;
import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.audit.AuditEvent;

import org.apache.tools.ant.BuildException;

/**
 * Handles all simple action tasks. See {@link ActionTaskMetadata} for the list of all actions. If the action takes a subelement,
 * the task reads it from the attribute defined for this task in {@link ActionTaskMetadata}.
 */
public class MetadataDrivenActionAntTask extends BaseDPBuddyTask {

    // Attributes are not configured by Ant; they are read from the runtime configuration in executeDPTask
    public void maybeConfigure() throws BuildException {}

    @Override
    public void executeDPTask() throws BuildException {
        // The entry is chosen by the name the task was declared under, so this one class serves
        // every action in ActionTaskMetadata.
        ActionTaskMetadata metadata = ActionTaskMetadata.fromTaskName(getTaskName());

        ActionCommand actionCommand = new ActionCommand();

        if (metadata.hasChildElement()) {
            // Ant does not configure attributes on this task, so the child value is read straight
            // from the runtime configuration.
            RuntimeConfigurableHelper runtimeConfiguration = new RuntimeConfigurableHelper(getProject(),getRuntimeConfigurableWrapper());
            String childValue = runtimeConfiguration.getAttrValue(metadata.getAttrName());
            if (childValue == null) {
                throw new DPBuddyException("You must set attribute '%s' for this task", metadata.getAttrName());
            }
            actionCommand.addAction(metadata.getActionName(), metadata.getChildElementName(), childValue);
        } else {
            actionCommand.addAction(metadata.getActionName());
        }
        executeRequest(actionCommand);

        // This is reached only after executeRequest returned without throwing, and only when
        // auditing was turned on.
        if (metadata.isCreateAuditEvent() && auditEventHandler != null) {
            AuditEvent auditEvent = createAuditEvent(metadata.getTaskName());
            auditEventHandler.handleAuditEvent(auditEvent, getDevice());
        }
        saveDomainConfigIfEnabled();
    }

}
