package com.melvetia.dpbuddy.backup;

import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ResultResponse;
import com.melvetia.dpbuddy.action.ActionCommand;
import com.melvetia.dpbuddy.filemanagement.DownloadMultipleFilesCommand;
import com.melvetia.dpbuddy.xmlutil.JDomUtils;
import com.melvetia.util.FilePathUtils;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Element;

/**
 * Command for performing a secure backup of the device. After a successful backup operation,
 * the backup files are downloaded to the local system.
 */
public class SecureBackupCommand extends ActionCommand {
    public final String DEFAULT_DP_DIR = "temporary:/secure-backup";
    private final String DP_DIR_ELT_NAME = "destination";
    private final Log logger = LogFactory.getLog(getClass());

    /**
     * dpDir and the "destination" element both start at the default. setDPDir changes both, so the
     * download pattern points where the device wrote the backup.
     */
    private String dpDir = DEFAULT_DP_DIR;
    private File saveToDir;
    private boolean appendTimestamp = false;

    public SecureBackupCommand(String cert, File saveToDir) {
        super("SecureBackup");
        // The destination element is always added here, so setDPDir can update it in place instead
        // of adding a second one.
        addActionChildElement("cert", cert);
        // set defaults:
        addActionChildElement(DP_DIR_ELT_NAME, DEFAULT_DP_DIR);
        this.saveToDir = saveToDir;
    }

    /**
     * Set the temporary directory on DP.
     * @param dpDir directory on DP where to store the temporary files.
     */
    public void setDPDir(String dpDir) {
        this.dpDir = dpDir;
        Element sbackupActionElt = getActionElement();
        // The field is kept in step with the element because execute builds the download pattern
        // from the field.
        JDomUtils.addOrUpdateElement(sbackupActionElt, DP_DIR_ELT_NAME, dpDir);
    }

    /**
     * Set the include iSCSI element.
     * @param includeISCSI if True, iSCSI volumes should be included in the backup
     */
    public void setIncludeISCSI(boolean includeISCSI) {
        Element sbackupActionElt = getActionElement();
        JDomUtils.addOrUpdateElement(sbackupActionElt, "include-iscsi",
                Device.booleanToToggle(includeISCSI));
    }

    /**
     * Set the include RAID element.
     * @param includeRAID if True, RAID volumes should be included in the backup
     */
    public void setIncludeRAID(boolean includeRAID) {
        Element sbackupActionElt = getActionElement();
        JDomUtils.addOrUpdateElement(sbackupActionElt, "include-raid",
                Device.booleanToToggle(includeRAID));
    }

    /**
     * @param appendTimestamp If True, the current timestamp should be appended to the directory name.
     */
    public void setAppendTimestamp(boolean appendTimestamp) {
        this.appendTimestamp = appendTimestamp;
    }

    /**
     * {@inheritDoc}
     * @see ActionCommand#execute(Device)    device
     * @return If successful, result element indicating success.
     */
    @Override
    public ResultResponse execute(Device device)
    {
        logger.info(String.format("Performing secure backup of the device. This could "
                        + "take a few minutes ..."));

        // switch to the default domain:
        Device defaultDomainDevice = device.switchDefaultDomain();

        // Both the backup action and the download run against the default-domain device.
        ResultResponse sbackupResponse = super.execute(defaultDomainDevice);

        File saveToDirActual = saveToDir;
        if (appendTimestamp) {
            // The timestamp is taken after the backup action completes, not when execute starts.
            saveToDirActual = new File(FilePathUtils.appendTimestamp(saveToDir.getAbsolutePath()));
        }

        logger.info(String.format("Completed creation of the secure backup on the device. "
                        + "Downloading secure backup files to '%s'", saveToDirActual.getAbsolutePath()));

        // download the backup file back to local disk:
        DownloadMultipleFilesCommand downloadCommand = new DownloadMultipleFilesCommand(
                dpDir + "/[^/]*",
                saveToDirActual, true, true, false);
        // The pattern dpDir + "/[^/]*" matches only files directly under dpDir. Requiring a match
        // makes an empty backup directory an error rather than a silent no-op.
        downloadCommand.setMatchRequired(true);
        downloadCommand.setCleanToDir(true);        // clean the dir up before downloading all files
        downloadCommand.execute(defaultDomainDevice);

        // The action's response is returned; the download result is not.
        return sbackupResponse;
    }
}
