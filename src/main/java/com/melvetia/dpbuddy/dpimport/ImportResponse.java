package com.melvetia.dpbuddy.dpimport;

import com.melvetia.dpbuddy.BaseResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Object that encapsulates response from <code>DoImport</code>.
 *
 * <p>It adds more response element accessor methods to the ones already defined in
 * the <code>{@link BaseResponse}</code> superclass.</p>
 */
public class ImportResponse extends BaseResponse {
    private Log logger = LogFactory.getLog(getClass());

    public ImportResponse(Document response) {
        super(response);
    }

    /**
     * Get list of imported objects.
     * @return list of imported objects.
     */
    public List<ImportedObject> getObjects() {
        // Re-reads the response document on every call, so each status filter rebuilds every
        // cfg-result object.
        List<Element> resultElts = getResponseElements("cfg-result");
        List<ImportedObject> objs = new ArrayList<ImportedObject>();
        for (Element elt : resultElts) {
            objs.add(new ImportedObject(elt));
        }

        return objs;
    }

    /**
     * Get files processed by <code>DoImport</code>.
     * @return file list.
     */
    public List<ImportedFile> getFiles() {
        List<Element> resultElts = getResponseElements("file-result");
        List<ImportedFile> files = new ArrayList<ImportedFile>();
        for (Element elt : resultElts) {
            files.add(new ImportedFile(elt));
        }

        return files;
    }

    /**
     * Get file list in a certain state.
     * @param status state in which the file is.
     * @return list of files in the requested state.
     */
    public List<ImportedFile> getFilesForStatus(ImportedFile.Status status) {
        // Returns an empty list, never null, when nothing matches. Original order is kept.
        List<ImportedFile> foundFiles = new ArrayList<ImportedFile>();
        List<ImportedFile> files = getFiles();
        for (ImportedFile obj : files) {
            if (obj.isInStatus(status)) {
                foundFiles.add(obj);
            }
        }

        return foundFiles;
    }

    /**
     * Get objects that were successfully imported.
     * @return list of objects that were successfully imported.
     */
    public List<ImportedObject> getImportedObjects() {
        return getObjectsForStatus(ImportedObject.Status.SUCCESS);
    }

    /**
     * Get list of imported objects in the provided state.
     * @param status state in which the object is.
     * @return list of imported objects in the provided state.
     */
    public List<ImportedObject> getObjectsForStatus(ImportedObject.Status status) {
        List<ImportedObject> foundObjs = new ArrayList<ImportedObject>();
        List<ImportedObject> objs = getObjects();
        for (ImportedObject obj : objs) {
            if (obj.isInStatus(status)) {
                foundObjs.add(obj);
            }
        }

        return foundObjs;
    }

    /**
     * Validate <code>do-import</code> response document. This method doesn't validate every contained
     * object and file, however this should be reviewed.
     *
     */
    public void validate() {
        // Only requires a dp:import element to be present. Individual cfg-result and file-result
        // entries are not checked here.
        getRequiredResponseElements("dp:import");
    }

    /**
     * Throw ImportException when import objects failed.
     */
    public void throwIfFailure() {
        // Goes through getFailedObjects, so failures of objects with default names never cause a
        // throw.
        List<ImportedObject> failedObjs = getFailedObjects();
        if (failedObjs.size() > 0) {
            throw new ImportException(failedObjs);
        }
    }

    /**
     * Private with no setter, so failures of default-named objects are always dropped from the
     * failure list.
     */
    private boolean isIgnoreDefaultError = true;
    /**
     * Get imported objects that failed.
     * @return imported objects that failed.
     */
    public List<ImportedObject> getFailedObjects() {
        List<ImportedObject> failedObjs = getObjectsForStatus(ImportedObject.Status.FAILURE);
        if (this.isIgnoreDefaultError) {
            failedObjs = removeFailedDefaultObjects(failedObjs);
        }
        return failedObjs;
    }

    /**
     * Keeps the order of the remaining objects. Dropped objects appear only in the debug log.
     */
    private List<ImportedObject> removeFailedDefaultObjects(List<ImportedObject> objects) {
        List<ImportedObject> filteredList = new ArrayList<ImportedObject>();
        for (ImportedObject importedObj : objects) {
            if (importedObj.isDefaultName()) {
                logger.debug(String.format("Object \"%s\" failed to import, since it's a \"default\" object, we'll ignore it", importedObj));
            }
            else {
                filteredList.add(importedObj);
            }
        }
        return filteredList;
    }
}
