package com.melvetia.dpbuddy.backup;

import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ResultResponse;
import com.melvetia.dpbuddy.action.ActionCommand;
import com.melvetia.dpbuddy.filemanagement.CopyFilesCommand;
import com.melvetia.dpbuddy.inpututil.InputFileWrapper;
import com.melvetia.dpbuddy.restartdp.DPPoller;
import com.melvetia.dpbuddy.xmlutil.JDomUtils;
import com.melvetia.util.ThreadUtils;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Element;

/**
 * Command for performing a secure restore of the device.
 */
public class SecureRestoreCommand extends ActionCommand {
    public static final String DEFAULT_DP_DIR = "local:/secure-restore";
    private static final String DP_DIR_ELT_NAME = "source";
    private final Log logger = LogFactory.getLog(getClass());

    private String dpDir = DEFAULT_DP_DIR;
    private File backupLocation;
    /**
     * Always overwritten by the constructor's timeout argument.
     */
    private int restartTimeout = 240;       // restart timeout in seconds
    private boolean waitForReboot = false;
    /**
     * 25 * 1000 = 25000 ms, that is 25 seconds.
     */
    private int shutdownWaitTime = 25 * 1000;     // shutdown wait time in millis

    public SecureRestoreCommand(String cred, File backupLocation, boolean waitForReboot, int timeout) {
        super("SecureRestore");
        addActionChildElement("cred", cred);
        // set defaults:
        addActionChildElement(DP_DIR_ELT_NAME, DEFAULT_DP_DIR);
        // turn off validation by default
        addActionChildElement("validate", "off");
        this.backupLocation = backupLocation;
        this.waitForReboot = waitForReboot;
        this.restartTimeout = timeout;
    }

    /**
     * Set the temporary directory on DP.
     * @param dpDir directory on DP where to store the temporary files.
     */
    public void setDPDir(String dpDir) {
        this.dpDir = dpDir;
        Element actionElt = getActionElement();
        JDomUtils.addOrUpdateElement(actionElt, DP_DIR_ELT_NAME, dpDir);
    }

    private CopyFilesCommand createCopyCommand(File backupLocation, String targetDpDir) {
        CopyFilesCommand copyCommand = new CopyFilesCommand();

        // add all files in the directory to the 'copy' command:
        String[] extensions = new String[] {"xml", "tgz"};

        // Only .xml and .tgz files directly in the directory are copied; subdirectories and other
        // files are skipped. An empty directory gives a copy command with no files.
        Collection<File> files = FileUtils.listFiles(backupLocation, extensions, false);
        for (File file : files) {
            copyCommand.addFile(new InputFileWrapper(file), targetDpDir);
        }
        return copyCommand;
    }

    /**
     * {@inheritDoc}
     * @see ActionCommand#execute(Device)    device
     * @return If successful, result element indicating success.
     */
    @Override
    public ResultResponse execute(Device device)
    {
        // switch to the default domain:
        Device defaultDomainDevice = device.switchDefaultDomain();

        // before kicking off the restore command, need to first copy the secure backup files to
        // the specified location on DataPower:
        logger.info(String.format("Copying backup files to the device  from '%s' ...",
                            backupLocation.getAbsolutePath()));
        // The files must be on the device first, because the restore's source element points at
        // dpDir. Using the dpDir field keeps the copy target and that element the same.
        CopyFilesCommand copyCommand = createCopyCommand(backupLocation, dpDir);

        copyCommand.execute(defaultDomainDevice);

        logger.info("Performing secure restore of the device. This will take a few minutes ...");
        ResultResponse sbackupResponse = super.execute(defaultDomainDevice);

        logger.info("Secure restore has been initiated.");

        if (waitForReboot) {
            // poll the device until it restarts:
            long startTime = System.nanoTime();
            logger.info(String.format("Waiting for %d seconds for the reboot process to "
                    + "start ...", shutdownWaitTime / 1000));
            // The fixed delay lets the device go down first, so the poller does not succeed
            // against it before the reboot starts.
            ThreadUtils.delay(shutdownWaitTime);

            DPPoller poller = new DPPoller();
            logger.info(String.format("Waiting for the device to complete reboot after "
                    + "restore. This will take some time (up to %d seconds timeout) ...",
                    restartTimeout));
            // restartTimeout is in seconds.
            poller.pollUntilSuccess(defaultDomainDevice, restartTimeout);
            // The elapsed time includes the 25-second shutdown wait. Nanoseconds are divided by
            // 10^9, so 150000000000 ns logs as 150 seconds.
            long elapsedTime = System.nanoTime() - startTime;

            logger.info(String.format("Reboot after secure restore has been completed in %d "
                    + "sconds, DataPower is up and running.",
                    elapsedTime / 1000 / 1000 / 1000));
        }

        // Returned whether or not the reboot was waited for.
        return sbackupResponse;
    }
}
