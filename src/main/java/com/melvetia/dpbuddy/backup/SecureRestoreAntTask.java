/*
 * Collects the decryption credential, the local backup directory and the reboot options, then runs
 * a SecureRestoreCommand through executeRequest. The command copies the local .xml and .tgz files
 * to a device directory, triggers the restore in the default domain and, if asked, waits for the
 * device to come back. The device directory defaults to local:/secure-restore unless dpDir is set.
 */
package com.melvetia.dpbuddy.backup;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.ExplicitBooleanOptionHandler;

/**
 * ANT task for the 'secureRestore' command.
 */
public class SecureRestoreAntTask extends BaseDPBuddyTask {
    private String cred;
    private File backupLocation;
    /**
     * Both reboot values are primitives and are always handed to the command constructor, so the
     * timeout of 360 seconds replaces the command's own default. It only takes effect when
     * waitForReboot is true.
     */
    private boolean waitForReboot = false;
    private int timeout = 360;
    private String dpDir;

    /**
     * {@inheritDoc}
     * @see BaseDPBuddyTask#executeDPTask
     */
    @Override
    public void executeDPTask() throws BuildException {
        // If either required value is missing, the task stops here before any files are uploaded.
        validator.validateRequired(cred, "cred", "Name of the credential to use for secure "
                + "restore");
        validator.validateRequired(backupLocation, "dir", "Local directory with the location "
                + "of the secure backup files");
        validator.throwIfErrors();

        SecureRestoreCommand restoreCommand = new SecureRestoreCommand(cred, backupLocation,
                waitForReboot, timeout);
        // A null dpDir keeps the command's default source directory, which is used both as the
        // upload target and as the source element of the restore action.
        if (dpDir != null) {
            restoreCommand.setDPDir(dpDir);
        }

        executeRequest(restoreCommand);
    }


    @Option(name="-cred", required = true,
            usage="Name of the crypto identification credential object (cert and key) to use "
                    + "to decrypt the backup." )
    public void setCred(String cred) {
        this.cred = cred;
    }

    @Option(name="-dir", required = true,
            usage="Local directory with the location of the secure backup files." )
    public void setDir(File dir) {
        this.backupLocation = dir;
    }

    @Option(name="-dpDir",
            usage="DataPower directory to upload secure backup files to. " +
                    "Defaults to " + SecureRestoreCommand.DEFAULT_DP_DIR)
    public void setDPDir(String dpDir) {
        this.dpDir = dpDir;
    }

    @Option(name="-waitForReboot",
            handler = ExplicitBooleanOptionHandler.class,
            usage="Wait for the completion of reboot after restore." )
    public void setWaitForReboot(boolean waitForReboot) {
        this.waitForReboot = waitForReboot;
    }

    @Option(name="-timeout",
            usage="Time, in seconds, to wait for DataPower to become available after reboot " +
                    "triggered by restore. Defaults to 240 seconds.")
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    protected boolean isDefaultDomainOverride()  { return true; }
}
