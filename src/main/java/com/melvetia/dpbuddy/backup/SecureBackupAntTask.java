/*
 * Collects the certificate name, the local target directory and optional flags, then runs a
 * SecureBackupCommand through the base task's executeRequest. The command creates the backup in
 * the default domain and downloads the resulting files into toDir. Optional values reach the
 * command only when they were set. Otherwise the command keeps its own defaults, which are the
 * temporary:/secure-backup directory on the device and no timestamp.
 */
package com.melvetia.dpbuddy.backup;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.ExplicitBooleanOptionHandler;

/**
 * Ant task for the 'secureBackup' command.
 */
public class SecureBackupAntTask extends BaseDPBuddyTask {
    private String cert;
    private File toDir;
    /**
     * The Boolean fields use null for "not given", so an unset flag leaves its element off the
     * action payload instead of writing an explicit off toggle.
     */
    private Boolean includeISCSI;
    private Boolean includeRAID;
    private String dpDir;
    private Boolean appendTimestamp;

    /**
     * {@inheritDoc}
     * @see BaseDPBuddyTask#executeDPTask
     */
    @Override
    public void executeDPTask() throws BuildException {
        // Both cert and toDir must be present before the command is built, since its constructor
        // needs both values.
        validator.validateRequired(cert, "cert", "Name of the crypto certificate containing the public "
                + "key used in encrypting the secure backup");
        validator.validateRequired(toDir, "to", "Local directory to download backup to");
        validator.throwIfErrors();

        SecureBackupCommand sbackupCommand = new SecureBackupCommand(cert, toDir);

        if (includeISCSI != null) {
            sbackupCommand.setIncludeISCSI(includeISCSI);
        }
        if (includeRAID != null) {
            sbackupCommand.setIncludeRAID(includeRAID);
        }
        // This device directory is where the backup is written and also the directory whose direct
        // children are downloaded afterwards, so both steps follow this one setting.
        if (dpDir != null) {
            sbackupCommand.setDPDir(dpDir);
        }
        // When enabled, a timestamp is appended to the absolute path of toDir, so repeated runs
        // write to separate directories.
        if (appendTimestamp != null) {
            sbackupCommand.setAppendTimestamp(appendTimestamp);
        }

        executeRequest(sbackupCommand);
    }

    @Option(name="-cert", required = true,
            usage="Name of the crypto certificate object containing the public key used in " +
                    "encrypting the secure backup.")
    public void setCert(String cert) {
        this.cert = cert;
    }

    @Option(name="-toDir", required = true, usage="Local directory where to save the backup files to.")
    public void setToDir(File toDir) {
        this.toDir = toDir;
    }

    @Option(name="-includeISCSI", handler = ExplicitBooleanOptionHandler.class,
            usage="Include iSCSI device in the backup." )
    public void setIncludeISCSI(Boolean includeISCSI) {
        this.includeISCSI = includeISCSI;
    }

    @Option(name="-includeRAID", handler = ExplicitBooleanOptionHandler.class,
            usage="Include RAID device in the backup." )
    public void setIncludeRAID(Boolean includeRAID) {
        this.includeRAID = includeRAID;
    }

    @Option(name="-dpDir", usage="DataPower directory for storing secure backup files.")
    public void setDPDir(String dpDir) {
        this.dpDir = dpDir;
    }

    @Option(name="-appendTimestamp",
            handler = ExplicitBooleanOptionHandler.class,
            usage="Automatically append timestamp to the directory name specified in 'toDir'." )
    public void setAppendTimestamp(Boolean appendTimestamp) {
        this.appendTimestamp = appendTimestamp;
    }

@Override
    protected boolean isDefaultDomainOverride()  { return true; }
}
