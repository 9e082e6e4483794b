/*
 * Gathers backup settings from Ant attributes, nested domain pattern elements or args4j
 * command-line options, then builds a BackupCommand and runs it through the base task's
 * executeRequest. The setters only store values, and all the work happens in executeDPTask. It
 * requires a file, passes it through ExportImportFileType.defaultToZip, hands over both kinds of
 * domain patterns, and forwards the optional flags only when they were set. When no pattern is
 * given from either source, BackupCommand falls back to the device's current domain.
 */
package com.melvetia.dpbuddy.backup;

import com.melvetia.dpbuddy.DPPattern;
import com.melvetia.dpbuddy.ExportImportFileType;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.ExplicitBooleanOptionHandler;

/**
 * ANT task for the 'backup' command from the Device.
 */
public class BackupAntTask extends BaseDPBuddyTask {
    private String file;
    private File deploymentPolicyFile;
    private String deploymentPolicyName;
    /**
     * These are Boolean rather than boolean so that null can mean "not set". In that case the
     * command's own setters are never called and its defaults stay in effect.
     */
    private Boolean persisted;
    private Boolean appendTimestamp;
    /**
     * Unlike the nullable flags, this primitive value is always passed to the command, so a domain
     * pattern that matches nothing makes the backup fail unless this is set to false.
     */
    private boolean failIfNoDomain = true;

    /**
     * Holds the raw comma-delimited option value, which BackupCommand splits into patterns itself.
     * The list below holds patterns from nested elements, and both are added to the command when
     * present.
     */
    private String domainPatternsString;
    private List<Pattern> domainPatterns = new ArrayList<>();

    @Override
    /**
     * {@inheritDoc}
     * @see BaseDPBuddyTask#executeDPTask
     */
    public void executeDPTask() throws BuildException {
        // All required values are checked first, and throwIfErrors stops the task before any
        // command is built or any device is contacted.
        validator.validateRequired(file, "file", "File to save the results of the " +
                "backup to (ZIP)");
        validator.throwIfErrors();

        BackupCommand backupCommand = new BackupCommand();
        String fileWithExt = ExportImportFileType.defaultToZip(file);
        backupCommand.setToFile(fileWithExt);

        // The string option and the nested elements are not exclusive, so a task that uses both
        // backs up the union of their matches.
        if (domainPatternsString != null) {
            backupCommand.addDomainPatterns(domainPatternsString);
        }
        if (domainPatterns.size() > 0) {
            backupCommand.addDomainPatterns(domainPatterns);
        }

        setDeploymentPolicy(backupCommand, deploymentPolicyFile, deploymentPolicyName, null);

        if (persisted != null) {
            backupCommand.setPersisted(persisted);
        }
        if (appendTimestamp != null) {
            backupCommand.setAppendTimestamp(appendTimestamp);
        }
        // The command turns this into the match-required flag used when it fetches the enabled
        // domains that match the patterns.
        backupCommand.setDomainMatchRequired(failIfNoDomain);
        executeRequest(backupCommand);
    }

    /**
     * Add a configured regular expression pattern for the domains to be included in the backup.
     * @param domainPattern The configured pattern object.
     */
    public void addConfiguredDomainPattern(DPPattern domainPattern) {
        domainPatterns.add(domainPattern.getPattern());
    }

    @Option(name="-domainPatterns",
            aliases = "-domains",
            usage="Comma-delimited list of regular expression patterns defining what domains to back up." )
    public void setDomainPatterns(String domainPatterns) {
        this.domainPatternsString = domainPatterns;
    }

    @Option(name="-file",
            required = true,
            usage="Name of the zip file to save the backups to.")
    public void setFile(String file) {
        this.file = file;
    }

    @Option(name="-appendTimestamp",
            handler = ExplicitBooleanOptionHandler.class,
            usage="Automatically append timestamp to the file name." )
    public void setAppendTimestamp(Boolean appendTimestamp) {
        this.appendTimestamp = appendTimestamp;
    }

    @Option(name="-failIfNoDomain",
            handler = ExplicitBooleanOptionHandler.class,
            usage="Fail if a domain pattern didn't match any domain." )
    public void setFailIfNoDomain(boolean failIfNoDomain) {
        this.failIfNoDomain = failIfNoDomain;
    }

    @Option(name="-persisted",
            handler = ExplicitBooleanOptionHandler.class,
            usage="Backup only the persisted configuration." )
    public void setPersisted(Boolean persisted) {
        this.persisted = persisted;
    }

    @Option(name="-deploymentPolicyFile",
            usage="Path to the deployment policy file on the local machine")
    public void setDeploymentPolicyFile(File deploymentPolicy) {
        this.deploymentPolicyFile = deploymentPolicy;
    }

    @Option(name="-deploymentPolicyName",
            usage="Name of the deployment policy to include with the export/backup.")
    public void setDeploymentPolicyName(String deploymentPolicy) {
        this.deploymentPolicyName = deploymentPolicy;
    }

/**
 * Returns true. The base task reads this when it prepares the device for the request.
 */
@Override
    protected boolean isDefaultDomainOverride()  { return true; }

}
