/*
 * Builds and runs a SOMA do-export request against a device. Export object entries are collected
 * first. execute either writes them to the request unchanged or, by default, resolves each entry's
 * patterns on the device and writes one object element per match, stopping at an all-objects
 * entry. It then configures a deployment policy on the device if one is set. Finally it sends the
 * request, either streaming the response into saveToFile or keeping it in memory, and validates
 * the response before returning it.
 */
package com.melvetia.dpbuddy.export;

import com.melvetia.dpbuddy.DPCommand;
import com.melvetia.dpbuddy.DPConst;
import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.DPObjectsNotFoundException;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ExportImportFileType;
import com.melvetia.dpbuddy.dpimport.ImportCommand;
import com.melvetia.dpbuddy.filemanagement.FileResponse;
import com.melvetia.dpbuddy.status.ObjectStatus;
import com.melvetia.dpbuddy.xmlutil.FileSavingStreamParser;
import com.melvetia.dpbuddy.xmlutil.XMLInput;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Document;
import org.jdom2.Element;

public class ExportCommand extends ExportBackupBase implements DPCommand<FileResponse> {

    private final Log logger = LogFactory.getLog(this.getClass());

    /**
     * When set, execute streams the response into this file through FileSavingStreamParser instead
     * of holding it in memory.
     */
    private File saveToFile = null;

    /**
     * When true, entries go into the request exactly as given, with no device query.
     */
    private boolean disableExportObjectPatterns = false;
    private List<ExportObject> exportObjectPatterns = new ArrayList<>();

    public ExportCommand() {
        super("do-export");
    }
    
    public void setDisableExportObjectPatterns(boolean disableExportObjectPatterns) {
        this.disableExportObjectPatterns = disableExportObjectPatterns;
    }

    public void setSaveToFile(File saveToFile) {
        this.saveToFile = saveToFile;
    }

    /**
     * Stores the caller's list itself, so later addExportObject calls add to that same list.
     */
    public void setExportObjects(List<ExportObject> exportObjects) {
        exportObjectPatterns = exportObjects;
    }

    public void addExportObject(ExportObject exportObject) {
        exportObjectPatterns.add(exportObject);
    }

    public void addExportObjects(List<ExportObject> exportObjects) {
        exportObjectPatterns.addAll(exportObjects);
    }

    /**
     * Returns the live list, not a copy; ExportAntTask checks its size to decide on the
     * all-objects fallback.
     */
    public List<ExportObject> getExportObjects() {
        return exportObjectPatterns;
    }

    /**
     * Class and name are always written; ref-files, ref-objects and include-debug are left out
     * when null.
     */
    private void addExportObjectXML(ExportObject exportObject) {
        Element exportObjectElt = new Element("object", "http://www.datapower.com/schemas/management");
        exportObjectElt.setAttribute("class", exportObject.getClazz());
        exportObjectElt.setAttribute("name", exportObject.getName());
        if (exportObject.getRefFiles() != null) {
            exportObjectElt.setAttribute("ref-files", exportObject.getRefFiles().toString());
        }
        if (exportObject.getRefObjects() != null) {
            exportObjectElt.setAttribute("ref-objects", exportObject.getRefObjects().toString());
        }
        if (exportObject.getIncludeDebug() != null) {
            exportObjectElt.setAttribute("include-debug", exportObject.getIncludeDebug().toString());
        }
        getOperationElement().addContent(exportObjectElt);

    }

    public void setAllFiles(boolean allFiles) {
        getOperationElement().setAttribute("all-files", Boolean.toString(allFiles));
    }

    /**
     * Reads the object elements already on the request, so after pattern resolution it lists the
     * resolved objects. Example: two elements give "ClassA:obj1, ClassB:obj2".
     */
    public String getExportObjectDisplayList() {
        StringBuilder buf = new StringBuilder();
        for (Element elt : getOperationElement().getChildren("object",DPConst.DP_JDOM_NS)) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(elt.getAttributeValue("class") + ":" + elt.getAttributeValue("name"));
        }
        return buf.toString();
    }

    @Override
    public FileResponse execute(Device device) {
        // With patterns disabled, each entry's class and name go into the request unchanged.
        if (disableExportObjectPatterns) {
            for (ExportObject exportObject : exportObjectPatterns) {
                addExportObjectXML(exportObject);
            }
        } else {
            // needsToQuery only decides whether this message is logged; the resolution below runs
            // either way.
            if (needsToQuery()) {
                logger.info("Querying the device to determine objects to export");
            }
            addExportObjectsFromPatterns(device);
        }

        // getToFile may add a timestamp, and the logged name is computed by a separate call.
        if (getToFile() != null) {
            logger.info(String.format("Exporting configuration to '%s'", getToFile()));
        }
        
        if (hasDeploymentPolicy()) {
        	// if deployment policy has been specified, we need to configure it before taking export
        	ImportCommand policyConfigCommand = getDeploymentPolicyConfigCommand();
        	policyConfigCommand.execute(device);
        }
        
        Document responseDoc;
        // The response is validated the same way whichever way it arrives.
        if (saveToFile != null) {
            FileSavingStreamParser parser = new FileSavingStreamParser(saveToFile);
            responseDoc = device.executeRequest(parser, this);
        } else {
            responseDoc = device.executeRequest(this);
        }
        FileResponse response = new FileResponse(responseDoc);
        response.validate();
        return response;

    }

    /**
     * True unless the list is empty or holds exactly one all-objects entry. For example,
     * [allObjects] gives false, but [allObjects, X] gives true, even though the loop below stops
     * at the first entry.
     */
    private boolean needsToQuery() {
        if (disableExportObjectPatterns) {
            return false;
        }
        
        return (exportObjectPatterns.size() != 0) && !((exportObjectPatterns.size() == 1) && exportObjectPatterns
                .get(0).isAllObjects());
    }
    
    private void addExportObjectsFromPatterns(Device device) {
        // Removes object elements left on the request from an earlier run before new ones are
        // added.
        cleanExportObjectXML();
        for (ExportObject exportConfig : exportObjectPatterns) {
            // Entries before an all-objects entry are still resolved and kept; entries after it
            // are ignored.
            if (exportConfig.isAllObjects()) {
                addExportObjectXML(exportConfig.copyAsAllObjectsExportObject());
                logger.info(String.format("All objects in the domain '%s' are going to be exported", device.getCurrentDomain()));
                // with the "all objects" object, we don't need any other export object
                break;
            }
            Set<ObjectStatus> matchedObjects = findMatchingObjects(device, exportConfig);
            // One entry that matches nothing aborts the whole export, even if other entries
            // matched.
            if (matchedObjects.isEmpty()) {
                throw new DPObjectsNotFoundException("Object patterns that you provided (%s) did not match any DataPower objects", 
                        DPObject.objectListToString(exportConfig.getObjects()));
            }
            logger.info(String.format("Following objects in the domain '%s' are going to be exported:", device.getCurrentDomain()));
            logger.info(DPObject.objectListToString(matchedObjects));
            addExportObjectsFromMatches(exportConfig, matchedObjects);
        }
    }

    private Set<ObjectStatus> findMatchingObjects(Device device, ExportObject exportConfig) {
        boolean mustMatch = false;
        // mustMatch is passed as false, and the caller reports an empty result with its own
        // message.
        Set<ObjectStatus> matchedObjects = device.fetchObjects(exportConfig.getObjects(), exportConfig.getExclude(), 
                mustMatch);
        return matchedObjects;
    }

    private void addExportObjectsFromMatches(ExportObject exportObjectPattern, Set<ObjectStatus> matchedObjects) {
        for (ObjectStatus matchedObject : matchedObjects) {
            // Each match becomes its own entry and takes the pattern's ref and debug flags through
            // populateFlags; for example, a matched GatewayPeeringManager is skipped without a
            // message.
            if (!isNeverExport(matchedObject.getClazz())) {
                ExportObject objectToAdd = new ExportObject(matchedObject);
                objectToAdd.populateFlags(exportObjectPattern);
                addExportObjectXML(objectToAdd);
            }
        }
    }

    public static final String[] NEVER_EXPORT_CLASSES = {"GatewayPeeringManager"};
    
    private boolean isNeverExport(String clazz) {
        return StringUtils.equalsAny(clazz, NEVER_EXPORT_CLASSES);
    }

    private void cleanExportObjectXML() {
        getOperationElement().removeChildren("object", DPConst.DP_JDOM_NS);
    }

    /**
     * Exports everything as XML, held in memory because no saveToFile is set, and returns it
     * parsed as XMLInput. The single all-objects entry means no device query is needed.
     */
    public static XMLInput exportAll(Device device) {
        ExportCommand exportCommand = new ExportCommand();
        exportCommand.setFormat(ExportImportFileType.XML);
        exportCommand.addExportObject(ExportObject.createAllObjectsExportObject());
        return exportCommand.execute(device).getFileAsXML();
    }
}
