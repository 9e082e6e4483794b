/*
 * Builds and runs a DataPower management import request, or a restore request in backup mode. The
 * constructor attaches a do-import or do-restore element to the inherited request element. setFile
 * adds an input-file child that is tied to the input through a stream element mapper, and each
 * setter writes its flag as an attribute on the root element. execute checks that a file was given
 * and runs any deployment policy configuration command first. It then fills in the overwrite-files
 * default, sends the request and wraps the reply in an ImportResponse. Outside dry-run mode it
 * validates the reply, logs file and object results, and can throw on failed objects.
 */
package com.melvetia.dpbuddy.dpimport;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPCommand;
import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.DeploymentPolicyRequest;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ExportImportFileType;
import com.melvetia.dpbuddy.inpututil.Input;
import com.melvetia.dpbuddy.inpututil.InputFileWrapper;
import com.melvetia.dpbuddy.xmlutil.streaming.InputEncodingElementMapper;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Document;
import org.jdom2.Element;

public class ImportCommand extends DeploymentPolicyRequest implements DPCommand<ImportResponse> {
    private Log logger = LogFactory.getLog(getClass());

    /**
     * File to import.
     */
    private String inputName;
    private ExportImportFileType fileType;

    /**
     * Every setter writes its attribute on this element, so it must exist before any setter runs;
     * both constructors create it.
     */
    private Element doImportElement;
    /**
     * Quiet mode moves the file and object lists from info to debug level through logIfNoisy.
     */
    private boolean isQuiet = false;

    /**
     * Drops the opening message and the imported-object count altogether, while warnings and
     * errors are still logged.
     */
    @Setter
    private boolean superQuiet = false;

    /**
     * When true, execute throws ImportException if any object without a default name failed; when
     * false, failures are only logged.
     */
    @Getter @Setter
    private boolean failOnError = true;

    public static final String DO_IMPORT = "do-import";
    public static final String DO_RESTORE = "do-restore";

    /**
     * Stays null until setOverwriteFiles is called, so setDefaults can tell an explicit choice
     * from no choice.
     */
    private Boolean isOverwriteFiles;

    public ImportCommand() { this(false); }

    /**
     * Backup mode sends do-restore instead of do-import; both get the same attributes and
     * input-file child.
     */
    public ImportCommand(boolean isBackupMode) {
        String eltName = DO_IMPORT;
        if (isBackupMode) {
            eltName = DO_RESTORE;
        }
        createRootDoElement(eltName);
    }


    public void setFile(String file) {
        InputFileWrapper inputFile = new InputFileWrapper(file);
        setFile(inputFile);
    }

    public void setFile(Input input) {
        this.inputName = input.getName();
        // The derived file type sets the source-type attribute and later drives the ZIP checks in
        // execute and setDefaults.
        this.fileType = ExportImportFileType.fromFile(inputName);
        setSourceType(fileType);

        Element inputFileElement = createInputFileElement();
        // Should we create this the very first time the "setFile" is called?
        InputEncodingElementMapper fileMapper = new InputEncodingElementMapper();
        // Registers the new input-file element with the input in the mapper, which is then
        // installed on the request.
        fileMapper.add(inputFileElement, input);
        setStreamElementMapper(fileMapper);
    }

    private Element createRootDoElement(String eltName) {
        doImportElement = new Element(eltName, "http://www.datapower.com/schemas/management");
        // Runs after doImportElement is assigned because it writes its attribute on that element;
        // objects are overwritten unless this is later set to false.
        setOverwriteObjects(true);
        getRequestElement().addContent(doImportElement);

        return doImportElement;
    }

    private Element createInputFileElement() {
        Element inputFileElement = new Element("input-file", "http://www.datapower.com/schemas/management");

        doImportElement.addContent(inputFileElement);
        return inputFileElement;

    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(super.toString());
        return buf.toString();
    }

    public void setOverwriteFiles(boolean overwriteFiles) {
        doImportElement.setAttribute("overwrite-files", Boolean.toString(overwriteFiles));
        // Recorded so that setDefaults leaves an explicit choice untouched.
        isOverwriteFiles = overwriteFiles;
    }

    public void setOverwriteObjects(boolean overwriteObjects) {
        doImportElement.setAttribute("overwrite-objects", Boolean.toString(overwriteObjects));
    }

    public void setRewriteLocalIp(boolean rewriteLocalIp) {
        doImportElement.setAttribute("rewrite-local-ip", Boolean.toString(rewriteLocalIp));
    }

    public void setSourceType(ExportImportFileType fileType) {
        doImportElement.setAttribute("source-type", fileType.toString());
    }

    public void setDryRun(boolean dryRun) {
        doImportElement.setAttribute("dry-run", Boolean.toString(dryRun));
    }

    public boolean isDryRun() {
        // Boolean.valueOf returns false for a missing attribute, so a request that never set
        // dry-run reports false.
        return Boolean.valueOf(doImportElement.getAttributeValue("dry-run"));
    }

    public boolean isQuiet() {
        return isQuiet;
    }

    public void setQuiet(boolean isQuiet) {
        this.isQuiet = isQuiet;
    }

    private boolean isImportedFileZip() {
        return fileType == ExportImportFileType.ZIP;
    }

    public ImportResponse execute(Device device) {
        // inputName is only assigned in setFile, so setFile must be called before execute.
        if (inputName == null) {
            throw new DPBuddyException("You must provide a file to the import command");
        }

        if (!superQuiet) {
            String statusMessage = String.format("Importing '%s'", inputName);
            if (this.hasDeploymentPolicy()) {
                statusMessage += String.format(" using deployment policy '%s'", this.getDeploymentPolicyName());
            }
            logger.info(statusMessage);
        }

        if (this.hasDeploymentPolicy()) {
            ImportCommand policyConfigCommand = this.getDeploymentPolicyConfigCommand();
            // The policy configuration runs as a separate request on the same device before the
            // import request is sent.
            policyConfigCommand.execute(device);
        }

        // Must come before executeRequest so that the overwrite-files attribute is in the document
        // that is sent.
        setDefaults();

        Document doc = device.executeRequest(this);

        ImportResponse response = new ImportResponse(doc);

        // In dry-run mode the reply is returned without validation, result logging or a failure
        // check.
        if (isDryRun()) {
            logger.info("Import was executed in 'dry-run' mode; status of configuration changes was not provided");

        }
        else {

            response.validate();

            List<ImportedFile> ignoredFiles = response.getFilesForStatus(ImportedFile.Status.IGNORED);
            if (ignoredFiles.size() > 0 && isImportedFileZip() ) {
                logIfNoisy("Following files were skipped (most likely because thery were identical to the ones in the import file):\n" +
                        ImportedFile.fileListToString(ignoredFiles));
            }

            List<ImportedFile> changedFiles = response.getFilesForStatus(ImportedFile.Status.OK);
            if (changedFiles.size() > 0) {
                // A non-ZIP import that created or updated files gets a warning about zero-byte
                // files.
                if (! isImportedFileZip() ) {
                    logger.warn("Because of 'overwriteFiles=\"true\"' used with XML import, zero byte-size files were created.");
                }
                logIfNoisy(String.format("%d file(s) were successfully created or updated:\n%s", changedFiles.size(),
                        ImportedFile.fileListToString(changedFiles)));
            }

            List<ImportedObject> skippedObjs = response.getObjectsForStatus(ImportedObject.Status.SKIPPED);
            if (skippedObjs.size() > 0) {
                logger.warn("Following objects were skipped during import:\n" + DPObject.objectListToString(skippedObjs));
            }

            List<ImportedObject> successObjs = response.getImportedObjects();
            if (!superQuiet) {
                String successObjMsg = String.format("%d object(s) were imported", successObjs.size());
                logger.info(successObjMsg);
            }

            if (successObjs.size() > 0) {
                logIfNoisy(ImportedObject.objectListToString(successObjs));
            }

            // getFailedObjects leaves out failed objects with default names, so those failures are
            // neither logged here nor cause a throw.
            List<ImportedObject> failedObjs = response.getFailedObjects();
            if (failedObjs.size() > 0) {
                String failedObjMsg = String.format("%d object(s) failed", failedObjs.size());
                failedObjMsg += ":\n" + ImportedObject.objectListToString(failedObjs);
                logger.error(failedObjMsg);
                if (isFailOnError()) {
                    response.throwIfFailure();
                }
            }
        }

        return response;
    }

    private void logIfNoisy(String msg) {
        if (isQuiet) {
            logger.debug(msg);
        }
        else {
            logger.info(msg);
        }
    }

    /**
     * Applies only when setOverwriteFiles was never called: a ZIP import gets
     * overwrite-files="true" and any other type gets "false", while an explicit
     * setOverwriteFiles(false) on a ZIP import stays false.
     */
    private void setDefaults() {
        if (isOverwriteFiles == null) {
            if (isImportedFileZip()) {
                setOverwriteFiles(true);
            }
            else {
                setOverwriteFiles(false);
            }
        }
    }

}
