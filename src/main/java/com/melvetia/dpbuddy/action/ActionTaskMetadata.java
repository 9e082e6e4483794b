/*
 * Maps the name of an Ant task to the DataPower action it runs and to whether that run should
 * create an audit event; fromTaskName is the lookup that picks a constant from a task name.
 */
package com.melvetia.dpbuddy.action;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

// The metadata to run an action for the Ant task.
public enum ActionTaskMetadata {
	RESET_DOMAIN("resetDomain", "ResetThisDomain", true),
	RESTART_DOMAIN("restartDomain", "RestartThisDomain", false);

	@Getter
	private final String taskName;

	@Getter
	private final String actionName;

	@Getter
	private String attrName;

	@Getter
	private String childElementName;

	private final boolean isCreateAuditEvent;

	/**
	 * Chains to the three-argument constructor with no audit event, then sets the two fields that
	 * only this constructor fills; otherwise they stay null and hasChildElement returns false.
	 */
	ActionTaskMetadata(String taskName, String actionName, String attrName, String childElementName) {
		this(taskName, actionName, false);

		this.attrName = attrName;
		this.childElementName = childElementName;
	}

	ActionTaskMetadata(String taskName, String actionName, boolean isCreateAuditEvent) {
		this.taskName = taskName;
		this.actionName = actionName;
		this.isCreateAuditEvent = isCreateAuditEvent;
	}

	public boolean hasChildElement() {
		return childElementName != null;
	}

	public boolean isCreateAuditEvent() {
		return this.isCreateAuditEvent;
	}

	public static ActionTaskMetadata fromTaskName(String taskName) {
		// strip the namespace prefix, if any
		if (taskName.contains(":")) {
			taskName = StringUtils.substringAfter(taskName, ":");
		}

		for (ActionTaskMetadata taskMetadata: values()) {
			if (taskMetadata.taskName.equalsIgnoreCase(taskName)) {
				return taskMetadata;
			}
		}

		throw new IllegalArgumentException("Didn't find action definition for the task " + taskName);
	}
}
