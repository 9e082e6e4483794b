/*
 * Rolls the device back to the named checkpoint. It then records a "rollback" audit event when a
 * handler is set, and saves the domain configuration if that is enabled.
 */
package com.melvetia.dpbuddy.checkpoint;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.audit.AuditEvent;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

public class RollbackCheckpointAntTask extends BaseDPBuddyTask
{
	private String name;

	/**
	 * Name of the checkpoint to rollback to.
	 * @param name
	 */
	@Option(name = "-name", usage = "Name of the checkpoint to rollback to.")
	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public void executeDPTask() throws BuildException
	{
		RollbackCheckpointCommand actionRequest = new RollbackCheckpointCommand(this.name);

		// The audit and save steps below run only if this request returns without throwing.
		executeRequest(actionRequest);

		if (auditEventHandler != null)
		{
			AuditEvent auditEvent = createAuditEvent("rollback");
			auditEventHandler.handleAuditEvent(auditEvent, getDevice());
		}
		
		saveDomainConfigIfEnabled();
	}
}
