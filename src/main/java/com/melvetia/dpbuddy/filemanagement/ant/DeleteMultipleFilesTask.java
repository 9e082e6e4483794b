/*
 * Ant task that deletes device files and directories matching a regular-expression pattern and
 * reports what was removed. executeDPTask checks that the pattern is set, then leaves matching,
 * dry-run and match-required handling to DeleteMultipleFilesCommand. On a real run it builds one
 * audit event listing each deleted path and hands it to the audit handler when there is one and
 * something was deleted.
 */
package com.melvetia.dpbuddy.filemanagement.ant;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.audit.AuditEvent;
import com.melvetia.dpbuddy.audit.AuditEventFile;
import com.melvetia.dpbuddy.filemanagement.DPFileOrDir;
import com.melvetia.dpbuddy.filemanagement.DeleteMultipleFilesCommand;

import java.util.List;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.ExplicitBooleanOptionHandler;

/**
 * Deletes files and directories on the device matching a regular expression pattern.
 * <p>
 * When dryRun is set, the task prints the list of files that would be deleted if dryRun was off and does not delete anything.
 * </p>
 */
public class DeleteMultipleFilesTask extends BaseDPBuddyTask
{	
	private String pattern;
	
	/**
	 * Defaults to true, so per the option's usage an empty match fails unless this is turned off.
	 */
	private boolean isMatchRequired = true;
	
	private boolean isDryRun = false;
	
	private String domainPatternsString;
	
	@Option(name="-include" , required=true, 
			usage="Regular expression pattern defining what files to delete.")
	public void setInclude(String pattern)
	{
		this.pattern = pattern;
	}
	
	@Option(name="-matchRequired", handler= ExplicitBooleanOptionHandler.class, 
			usage="Fail if no files matched the include pattern.")
	public void setMatchRequired(boolean isMatchRequired)
	{
		this.isMatchRequired = isMatchRequired;
	}
	
	@Option(name="-dryRun", handler= ExplicitBooleanOptionHandler.class,
			usage="Print the files that will be deleted but don't actually delete anything.")
	public void setDryRun(boolean isDryRun)
	{
		this.isDryRun = isDryRun;
	}
	
	@Option(name="-domainPatterns", aliases={"-domains"},
			usage="Comma-delimited list of regular expression patterns defining what domains "
			+ "to apply the command to. Use '.*' for all domains except the default. Use '.*,default' to include the default.")
	public void setDomainPatterns(String domainPatterns)
	{
		this.domainPatternsString = domainPatterns;
	}

	@Override
	protected String getDomainPatterns()
	{
		return this.domainPatternsString;
	}
	
	@Override
	public void executeDPTask() throws BuildException
	{
		// Validation errors are collected first and thrown together by throwIfErrors before any
		// device call is made.
		validator.validateRequired(pattern, "pattern", "Regexp pattern defining what files/directories to delete");
		validator.throwIfErrors();

		DeleteMultipleFilesCommand deleteCommand = new DeleteMultipleFilesCommand(pattern);
		deleteCommand.setDryRun(isDryRun);
		deleteCommand.setMatchRequired(isMatchRequired);

		// The returned list is what the command reports as deleted, or as matched in dry run, and
		// it feeds the audit event.
		List<DPFileOrDir> deletedFiles = deleteCommand.execute(getDevice());
		// A dry run deletes nothing, so it produces no audit event.
		if (!isDryRun)
			fireAuditEvent(deletedFiles);
	}
	 
	private void fireAuditEvent(List<DPFileOrDir> deletedFiles) {
		
		// The event is always built here but passed on only when a handler is configured and the
		// list is non-empty.
		AuditEvent auditEvent = createAuditEvent("delete");
		
        for (DPFileOrDir dpFile : deletedFiles)
        {
        	// Deleted device entries have no local counterpart, so only the device path is
        	// recorded.
        	auditEvent.addFile(new AuditEventFile(dpFile.getPath()));
        }
        		
		if (auditEventHandler != null && !deletedFiles.isEmpty())
        	auditEventHandler.handleAuditEvent(auditEvent, getDevice());
	}

}
