/*
 * Sends a finished AuditEvent to the audit outputs. handleAuditEvent always logs each JSON event
 * from asJsonEvents on the "dpbuddy-audit" SLF4J logger. Only when XML auditing is on does it
 * append the event's XML to a local log file and persist it. Then, if a device and a device path
 * are set, it downloads the device-side log, appends the event and copies the log back. The
 * setters choose file locations and an optional domain for the device copy, and take effect only
 * for calls made after them.
 */
package com.melvetia.dpbuddy.audit;

import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.filemanagement.CopyFilesCommand;
import com.melvetia.dpbuddy.filemanagement.DownloadFileCommand;
import com.melvetia.dpbuddy.filemanagement.FileResponse;
import com.melvetia.eventmodel.Event;
import com.melvetia.util.FilePathUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditEventHandler {

    public static final String AUDIT_LOGGER_NAME = "dpbuddy-audit";
    private Log logger = LogFactory.getLog(getClass());
    /**
     * Uses a separately named logger so logging configuration can route audit lines on their own.
     */
    private Logger auditLogger = LoggerFactory.getLogger(AUDIT_LOGGER_NAME);
    public static final String AUDIT_LOG_FILE_NAME_DEFAULT = "dpbuddy-audit-log";
    /**
     * Instance fields despite the constant-style names; the default lives under the user's home
     * directory.
     */
    public final String LOCAL_XML_AUDIT_LOG_FILE_DEFAULT = System.getProperty("user.home")
            + "/.dpbuddy/log/" + AUDIT_LOG_FILE_NAME_DEFAULT + ".xml";
    public final String DP_AUDIT_LOG_FILE_DEFAULT = "chkpoints://" + AUDIT_LOG_FILE_NAME_DEFAULT;
    private File localXmlAuditLogFile = new File(LOCAL_XML_AUDIT_LOG_FILE_DEFAULT);
    private String dpAuditLogFile = DP_AUDIT_LOG_FILE_DEFAULT;
    private String auditLogFileDomain;
    /**
     * Off by default, so only the JSON log lines are produced unless setXmlAuditOn(true) is
     * called.
     */
    private boolean isXmlAuditOn = false;

    public void handleAuditEvent(AuditEvent auditEvent, Device device) {
        logJson(auditEvent);
        
        // The device-side append is nested under the local-file check, so setting the local file
        // to null also stops the device copy.
        if (isXmlAuditOn) { 
            if (localXmlAuditLogFile != null) {
                AuditLog localAuditLog = new AuditLog(localXmlAuditLogFile);
                localAuditLog.addEvent(auditEvent);
                localAuditLog.persist();

                if (dpAuditLogFile != null && device != null) {
                    appendEventToRemoteLog(localAuditLog, auditEvent, device);
                }
            }
        }
    }
    
    private void logJson(AuditEvent auditEvent) {
        List<Event> events = auditEvent.asJsonEvents();
        for (Event event : events) {
            auditLogger.info(event.json().toString());
        }
    }
    
    public void setXmlAuditOn(boolean isXmlAuditOn) {
        this.isXmlAuditOn = isXmlAuditOn;
    }

    /**
     * A read-modify-write cycle. Any download that is not successful is treated as a missing file,
     * and an empty log is started with just this event.
     */
    private void appendEventToRemoteLog(AuditLog localAuditLog, AuditEvent auditEvent,
            Device device) {
        Device auditFileDevice = device;
        
        if (auditLogFileDomain != null) {
            // The switched device is used for both the download and the upload, so both use the
            // same domain.
            auditFileDevice = device.switchDomain(auditLogFileDomain);
        }
        logger.info(String.format("Updating audit log file '%s' on the device in domain '%s' ...", 
                               dpAuditLogFile, auditFileDevice.getCurrentDomain()));
        DownloadFileCommand downloadCommand = new DownloadFileCommand();
        downloadCommand.setFromFile(dpAuditLogFile);
        FileResponse fileResponse = downloadCommand.execute(auditFileDevice);
        
        AuditLog dpAuditLog;
        if (fileResponse.isSuccess()) {
            logger.debug("The log file exists, updating it");
            dpAuditLog = new AuditLog(fileResponse.getFileContentAsString());
        } else {
            logger.info("Didn't find the audit log file on the device, will create the new one");
            dpAuditLog = new AuditLog();
        }

        dpAuditLog.addEvent(auditEvent);
        
        uploadAuditLogToDP(dpAuditLog, auditFileDevice);

    }

    private void uploadAuditLogToDP(AuditLog auditLog, Device device) {
        CopyFilesCommand copyFilesCommand = new CopyFilesCommand();
        
        String targetFileName = FilePathUtils.getFileNameFromURL(dpAuditLogFile);
        String targetDir = dpAuditLogFile.substring(0, dpAuditLogFile.length() - targetFileName.length());
        copyFilesCommand.setQuiet(true);
        copyFilesCommand.addFile(auditLog.getXML(), targetDir, targetFileName);
        logger.debug("Log will be saved in the domain: " + device.getCurrentDomain());
        copyFilesCommand.execute(device);
    }
    
    public void setLocalXmlAuditLogFile(File localXmlAuditLogFile) {
        this.localXmlAuditLogFile = localXmlAuditLogFile;
    }

    public String getDPAuditLogFile() {
        return dpAuditLogFile;
    }

    public void setDPAuditLogFile(String dpAuditLogFile) {
        this.dpAuditLogFile = dpAuditLogFile;
    }

    public String getAuditLogFileDomain() {
        return auditLogFileDomain;
    }

    public void setAuditLogFileDomain(String auditLogFileDomain) {
        this.auditLogFileDomain = auditLogFileDomain;
    }

}
