/*
 * Ant and command-line task that exports device configuration into an XML or ZIP file. Setters and
 * nested elements collect what to export: nested export objects, legacy name patterns, class and
 * name regexes, and include/exclude object lists. executeDPTask turns these into ExportObject
 * entries on one ExportCommand, and falls back to a single all-objects entry when none was given.
 * Non-ZIP output that has a transform, or has the default transform enabled, is fetched into
 * memory, transformed, and then written; any other export is streamed straight into the file.
 * Object sorting runs last, on the XML file that was written.
 */
package com.melvetia.dpbuddy.export;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.DPPattern;
import com.melvetia.dpbuddy.ExportImportFileType;
import com.melvetia.dpbuddy.ObjectListParser;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.cli.BoolOptionHandler;
import com.melvetia.dpbuddy.filemanagement.FileResponse;
import com.melvetia.dpbuddy.xmltransform.DeleteTransformAction;
import com.melvetia.dpbuddy.xmltransform.TransformAction;
import com.melvetia.dpbuddy.xmltransform.TransformActionContainer;
import com.melvetia.dpbuddy.xmlutil.DpObjectXmlSorter;
import com.melvetia.dpbuddy.xmlutil.XMLInput;
import com.melvetia.dpbuddy.xmlutil.XMLParsingUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.ExplicitBooleanOptionHandler;

public class ExportAntTask extends BaseDPBuddyTask {

    private File file;
    private File deploymentPolicyFile;
    private String deploymentPolicyName;
    /**
     * Null means the option was not given, so the command's persisted attribute is left unset.
     */
    private Boolean persisted;
    /**
     * Null means the option was not given, so the command's all-files attribute is left unset.
     */
    private Boolean allFiles;
    /**
     * These three flags apply only to the single export object built from the class, name, objects
     * and exclude options.
     */
    private boolean refObjects = true;
    private boolean refFiles = true;
    private boolean includeDebug = false;

    private String namePatternsString;
    private List<DPPattern> namePatterns = new ArrayList<DPPattern>();
    
    private List<DPObject> objectPatterns = new ArrayList<>();
    private List<DPObject> excludePatterns = new ArrayList<>();
    
    private List<ExportObject> exportObjects = new ArrayList<ExportObject>();
    
    private TransformActionContainer transformActionContainer;
    /**
     * Starts as true, so XML exports take the in-memory transform path unless this is turned off.
     */
    private boolean isDefaultTransform = true;
    private String namePattern;
    private String classPattern;
    
    private boolean sortDpObjects = false;

    // xpath expressions for XPaths we would like to delete from the exported XML configuration
    public static final String FILES_XPATH = "/datapower-configuration/files";
    public static final String IFACE_XPATH = "/datapower-configuration/interface-data";
    public static final String EXPORT_DETAILS_XPATH = "/datapower-configuration/export-details";
    public static final String XPATH_OR = " | ";


    /**
     * Keeps the container returned by createTransformOnlyIfNull. Once it is set, ZIP output is
     * rejected and XML output goes through transformAndSave.
     */
    public TransformActionContainer createTransform() {
        transformActionContainer = TransformActionContainer.createTransformOnlyIfNull(transformActionContainer);
        return transformActionContainer;
    }
    
    @Override
    public void executeDPTask() throws BuildException {
        validator.validateRequired(file, "file", "File to save the results of the export to (XML or ZIP)");
        validator.throwIfErrors();
        
        ExportCommand exportCommand = new ExportCommand();
        // A nested transform works only on XML, so a ZIP target fails here before any request is
        // sent.
        if ((transformActionContainer != null) && ExportImportFileType.isZipExtension(file)) {
            throw new DPBuddyException("You can specify 'transform' in the export task only if you're exporting " +
                    "configuration in XML format");
        }
        exportCommand.setToFile(file.getAbsolutePath());
        setDeploymentPolicy(exportCommand, deploymentPolicyFile, deploymentPolicyName, null);
        if (persisted != null) {
            exportCommand.setPersisted(persisted);
        }
        if (allFiles != null) {
            exportCommand.setAllFiles(allFiles);
        }
        if (exportObjects.size() > 0) {
            exportCommand.addExportObjects(exportObjects);
        }

        if (namePatternsString != null) {
            // legacy option; convert to one export object
            exportCommand.addExportObject(new ExportObject(null, namePatternsString));
        }
        
        // Example: with only "-exclude Foo:bar", this condition holds; class, name and objects are
        // all empty, so the include list becomes DPObject.ALL_OBJECTS and Foo:bar goes into the
        // exclude list. The ALL_OBJECTS entry is added to the objectPatterns field itself.
        if (namePattern != null || classPattern != null || ! objectPatterns.isEmpty() || ! excludePatterns.isEmpty()) {
            ExportObject whatToExport = new ExportObject(classPattern, namePattern, refObjects, refFiles, includeDebug);
            if (StringUtils.isAllEmpty(classPattern, namePattern) && objectPatterns.isEmpty() && ! excludePatterns.isEmpty()) {
                // if name & class are not provided and objects are blank, we need to add ALL_OBJECTS into include
                objectPatterns.add(DPObject.ALL_OBJECTS);
            }
            whatToExport.setObjects(objectPatterns);
            whatToExport.setExclude(excludePatterns);
            exportCommand.addExportObject(whatToExport);
        }
        
        if (namePatterns.size() > 0) {
            for (DPPattern dpPattern : namePatterns) {
                // legacy option; convert to exportObject
                exportCommand.addExportObject(new ExportObject(null, dpPattern.toString()));
            }
        }
        

        // This runs after every source of export objects has been added, so the all-objects
        // fallback applies only when none was given at all.
        if (exportCommand.getExportObjects().size() == 0) {
            logger.debug("No nested exportObject element was provided; all objects will be included into export");
            exportCommand.addExportObject(ExportObject.createAllObjectsExportObject());
        }

        // Example: a .xml file with default settings takes this branch because isDefaultTransform
        // starts as true, while a .zip file always takes the else branch.
        if (!ExportImportFileType.isZipExtension(file) && (transformActionContainer != null || isDefaultTransform)) {
            // because we need to transform XML, we must write it to the file after this call
            FileResponse exportResponse = exportCommand.execute(getDevice());
            transformAndSave(exportResponse);
        } else {
            // if user specifies ZIP file or has no transformaction container, we can stream directly to the file
            exportCommand.setSaveToFile(file);
            exportCommand.execute(getDevice());
        }

        // This runs after either branch has written the file, and the sorter reads and rewrites
        // that same file in place.
        if (!ExportImportFileType.isZipExtension(file) && sortDpObjects) {
            logger.info("Sorting DataPower objects ...");
            DpObjectXmlSorter sorter = new DpObjectXmlSorter();
            sorter.sort(file, file);
        }
    }


    
    /**
     * The user's container is used as it is unless the default transform is on; in that case the
     * delete action is added to it first. removeIntroducedNamespaces runs even when no transform
     * applies, just before the document is written to the target file.
     */
    private void transformAndSave(FileResponse exportResponse) {
        XMLInput transformedXml = exportResponse.getFileAsXML();
        TransformActionContainer currentTransformActionContaner = transformActionContainer;
        if (isDefaultTransform) {
            currentTransformActionContaner = injectDefaultTransformActions();
        }
        if (currentTransformActionContaner != null) {
            logger.info("Transforming exported configuration ...");
            transformedXml.transform(currentTransformActionContaner);
        }
        transformedXml.removeIntroducedNamespaces();
        XMLParsingUtils.persistXML(file, transformedXml.getDocument());
    }

    /**
     * Modifies the user's container in place when one exists, rather than copying it. The XPath is
     * a union of the three constants, e.g. "/datapower-configuration/export-details |
     * /datapower-configuration/interface-data | /datapower-configuration/files", and it is
     * inserted ahead of the user's actions.
     */
    private TransformActionContainer injectDefaultTransformActions() {
        TransformActionContainer transformer = transformActionContainer;
        if (transformer == null) {
            transformer = new TransformActionContainer();
        }
        
        String xpath = EXPORT_DETAILS_XPATH + XPATH_OR + IFACE_XPATH + XPATH_OR + FILES_XPATH;
        TransformAction transformAction = new DeleteTransformAction(xpath);
        transformAction.setMatchRequired(false);
        transformer.insertFirst(transformAction);
        return transformer;
    }

    /**
     * Parses at once and appends, so each call adds to the include list instead of replacing it.
     */
    @Option(name = "-objects", usage = "Comma-delimited list of object patterns to export in the format 'class:name, class:name'." )
    public void setObjects(String includeObjectsList) {
        List<DPObject> objs = ObjectListParser.parsePatternList(includeObjectsList);
        objectPatterns.addAll(objs);
    }
    
    /**
     * Parses at once and appends to the exclude list; with no include options, executeDPTask adds
     * ALL_OBJECTS to the includes.
     */
    @Option(name = "-exclude", usage = "Comma-delimited list of object patterns to exclude from export in the format 'class:name, class:name'." )
    public void setExclude(String excludeObjectsList) {
        List<DPObject> objs = ObjectListParser.parsePatternList(excludeObjectsList);
        excludePatterns.addAll(objs);
    }
    
    
    @Option(name = "-allFiles", handler = ExplicitBooleanOptionHandler.class, usage = "Export all files from the local:/ filesystem." )
    public void setAllFiles(Boolean allFiles) {
        this.allFiles = allFiles;
    }
    
    /**
     * Ant calls addConfigured methods after the nested element's own attributes and children are
     * set, so the object is complete when stored.
     */
    public void addConfiguredExportObject(ExportObject exportObject) {
        this.exportObjects.add(exportObject);
    }
    
    @Option(name = "-file", required = true, usage = "Name of the file to save the exported configuration to. Must have zip, xml or xcfg extensions." )
    public void setFile(File file) {
        this.file = file;
    }

    @Option(name = "-persisted", handler = BoolOptionHandler.class, usage = "Export only the persisted configuration." )
    public void setPersisted(Boolean persisted) {
        this.persisted = persisted;
    }

    @Option(name = "-deploymentPolicyFile", usage="Path to the deployment policy file on the local machine")
    public void setDeploymentPolicyFile(File deploymentPolicy) {
        this.deploymentPolicyFile = deploymentPolicy;
    }

    @Option(name = "-deploymentPolicyName", usage="Name of the deployment policy to include with the export/backup." )
    public void setDeploymentPolicyName(String deploymentPolicy) {
        this.deploymentPolicyName = deploymentPolicy;
    }

	@Deprecated
    public void setNamePatterns(String namePatternsString) {
        this.namePatternsString = namePatternsString;
    }

	@Deprecated
    public void addConfiguredNamePattern(DPPattern namePattern) {
        this.namePatterns.add(namePattern);
    }

    @Option(name = "-namePattern", aliases= { "-name"}, usage = "Regular expression defining what object names to export." )
    public void setNamePattern(String namePattern) {
        this.namePattern = namePattern;
    }
    
    @Option(name = "-classPattern", aliases= { "-class"}, usage = "Regular expression defining what classes (types) to export." )
    public void setClassPattern(String classPattern) {
        this.classPattern = classPattern;
    }

    @Option(name = "-defaultTransform", handler = BoolOptionHandler.class, usage = "Apply default transformations " +
            "to the exported XML configuration.")
    public void setDefaultTransform(boolean isDefaultTransform) {
        this.isDefaultTransform = isDefaultTransform;
    }

    @Option(name = "-sortObjects", handler = BoolOptionHandler.class, usage = "Sort DataPower objects alphabetically.")
    public void setSortObjects(boolean sortDpObjects) {
        this.sortDpObjects = sortDpObjects;
    }
    
    @Option(name = "-includeDebug", handler = BoolOptionHandler.class, usage = "Include probe data into export." )
    public void setIncludeDebug(boolean includeDebug) {
        this.includeDebug = includeDebug;
    }

    @Option(name = "-refObjects", handler = BoolOptionHandler.class, usage = "Include all objects referenced/required "
            + "by exported objects." )
    public void setRefObjects(Boolean refObjects) {
        this.refObjects = refObjects;
    }

    @Option(name = "-refFiles", handler = BoolOptionHandler.class, usage = "Include all files referenced by exported "
            + "objects" )
    public void setRefFiles(Boolean refFiles) {
        this.refFiles = refFiles;
    }

}
