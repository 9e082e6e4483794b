/*
 * Exports configuration objects from a device domain to an XML file and adds a report row for each
 * exported object to one report, then renders that report as CSV or Excel. onStart builds the
 * DPObjectsReportMaker and can empty toDir. Each executeDPTask call builds an ExportCommand from
 * the pattern options, then runs it. transformAndSave deletes the export-details, interface-data
 * and files sections by default, saves the XML and passes it to the report maker. Every call adds
 * rows to the single confReport field, and onCompletion writes them all at once, so onStart must
 * run before the first executeDPTask.
 */
package com.melvetia.dpbuddy.configreport;

import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.DPObjectsNotFoundException;
import com.melvetia.dpbuddy.DPPattern;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ObjectListParser;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.cli.BoolOptionHandler;
import com.melvetia.dpbuddy.export.ExportCommand;
import com.melvetia.dpbuddy.export.ExportObject;
import com.melvetia.dpbuddy.filemanagement.FileResponse;
import com.melvetia.dpbuddy.xmltransform.DeleteTransformAction;
import com.melvetia.dpbuddy.xmltransform.TransformAction;
import com.melvetia.dpbuddy.xmltransform.TransformActionContainer;
import com.melvetia.dpbuddy.xmlutil.DpObjectXmlSorter;
import com.melvetia.dpbuddy.xmlutil.XMLInput;
import com.melvetia.dpbuddy.xmlutil.XMLParsingUtils;
import com.melvetia.reportframework.CsvReportRenderer;
import com.melvetia.reportframework.ExcelReportRenderer;
import com.melvetia.reportframework.Report;
import com.melvetia.reportframework.ReportRenderer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.jdom2.Document;
import org.kohsuke.args4j.Option;

public class ConfigReportTask extends BaseDPBuddyTask {

    public static final String DEFAULT_EXPORT_FILE_NAME = "export.xml";
    public static final String DEFAULT_EXCEL_FILE_NAME = "DataPowerConfigurationReport.xlsx";

    private File toDir;

    private String reportFileName = DEFAULT_EXCEL_FILE_NAME;

    private String exportFileName = DEFAULT_EXPORT_FILE_NAME;
    /**
     * Boxed so that null means the option was never given; the ExportCommand then keeps its own
     * setting.
     */
    private Boolean persisted;
    /**
     * Passed only to the combined ExportObject built in executeDPTask, not to the per-name objects
     * or the all-objects fallback.
     */
    private boolean refObjects = true;
    private boolean includeDebug = false;
    private boolean diff = false;
    private boolean isExcel = false;
    private boolean isCleanToDir = true;
    private boolean isSaveExport = true;

    /**
     * Each pattern becomes its own ExportObject that matches by name only, with no class,
     * exclusions or flags from this task.
     */
    private List<DPPattern> namePatterns = new ArrayList<>();
    private List<DPObject> objectPatterns = new ArrayList<>();
    private List<DPObject> excludePatterns = new ArrayList<>();

    private List<String> includeElements = new ArrayList<>();
    /**
     * A mutable list so the default hides the GeneratedPolicies column; setExcludeElements
     * replaces the whole list, so any value given there drops this default unless it is listed
     * again.
     */
    private List<String> excludeElements = new ArrayList<>(Arrays.asList("GeneratedPolicies"));

    private TransformActionContainer transformActionContainer;
    private boolean isDefaultTransform = true;
    private String namePattern;
    private String classPattern;
    private boolean sortDpObjects = false;
    private String domainPatternsString;

    private DPObjectsReportMaker dpReportMaker;

    @Option(name = "-domainPatterns", aliases = {"-domains"}, usage = "Comma-delimited list of regular expression patterns defining what domains to apply the command to." +
            " Use '.*' for all domains except the default. Use '.*,default' to include the default.")
    public void setDomainPatterns(String domainPatterns) {
        this.domainPatternsString = domainPatterns;
    }

    @Option(name = "-includeElements", aliases = {"-includeHeaders"}, usage = "Comma-delimited list of regexp pattern identifying columns (column headers) to include in the report."
            + " Defaults to all (\".*\")")
    public void setIncludeElements(String elementNames) {
        // Values are not trimmed, so "a, b" yields "a" and " b"; the list replaces the previous
        // one rather than adding to it.
        this.includeElements = Arrays.asList(StringUtils.splitByWholeSeparator(elementNames, ","));
    }

    @Option(name = "-excludeElements", aliases = {"-excludeHeaders"}, usage = "Comma-delimited list of regexp pattern identifying columns (column headers) to exclude from the report.")
    public void setExcludeElements(String elementNames) {
        this.excludeElements = Arrays.asList(StringUtils.splitByWholeSeparator(elementNames, ","));
    }

    @Override
    protected String getDomainPatterns() {
        return domainPatternsString;
    }

    /**
     * Instantiates a transform container that saves a set of transform actions
     * that can be applied later to specific XML elements.
     */
    public TransformActionContainer createTransform() {
        // The container is kept in a field so that transformAndSave and
        // injectDefaultTransformActions apply the same actions.
        this.transformActionContainer = TransformActionContainer.createTransformOnlyIfNull(transformActionContainer);
        return transformActionContainer;
    }

    /**
     * Gives one file per device and domain, e.g. toDir/dev1/default/export.xml, so runs for
     * different domains do not overwrite each other. Without -env the device has no name, and its
     * host is used instead.
     */
    private File getFileToExportTo(Device device) {
        File f = new File(toDir, StringUtils.defaultIfBlank(device.getName(), device.getDPConnection().getHost()));
        f = new File(f, device.getCurrentDomain());
        f = new File(f, exportFileName);
        return f;
    }

    @Override
    protected void onStart() {
        // The header lists are read here, so the include and exclude options must be set before
        // onStart.
        dpReportMaker = new DPObjectsReportMaker(includeElements, excludeElements);

        // clean up the directory before generating files
        if (isCleanToDir) {
            try {
                logger.info("Cleaning directory " + toDir.getAbsolutePath() + " before generating reports");
                // deleteDirectory removes toDir itself as well as its contents; a failure is only
                // logged and the run goes on.
                FileUtils.deleteDirectory(toDir);
            } catch (IOException e) {
                logger.warn(String.format("Unable to delete directory '%s' prior to generating reports", toDir), e);
            }
        }
    }

    /**
     * These three identifying columns match the Device, Domain and Name cells that
     * DPObjectsReportMaker puts in every row.
     */
    private Report confReport = new Report(Arrays.asList("Device", "Domain", "Name"));

    public static final String FILES_XPATH = "/datapower-configuration/files";
    public static final String IFACE_XPATH = "/datapower-configuration/interface-data";
    public static final String EXPORT_DETAILS_XPATH = "/datapower-configuration/export-details";
    public static final String XPATH_OR = " | ";

    @Override
    public void executeDPTask() throws BuildException {
        File file = getFileToExportTo(getDevice());
        ExportCommand exportCommand = new ExportCommand();
        exportCommand.setToFile(file.getAbsolutePath());
        // setPersisted is called only when the option was given, so an unset option keeps the
        // command's default.
        if (persisted != null) {
            exportCommand.setPersisted(persisted);
        }
        // Class, name and object patterns are combined into a single export object. Exclude
        // patterns are attached only to that object; with exclude patterns alone, it includes all objects
        // so that the exclusion has a set to subtract from.
        if (namePattern != null || classPattern != null || !objectPatterns.isEmpty() || !excludePatterns.isEmpty()) {
            ExportObject whatToExport = new ExportObject(classPattern, namePattern, refObjects, false, includeDebug);
            // Example: only -exclude 'X:.*' given leaves class and name empty and objectPatterns
            // empty, so ALL_OBJECTS is added and X objects are then subtracted. Because the field
            // itself is changed, later calls see it as non-empty and do not add it again.
            if (StringUtils.isAllEmpty(classPattern, namePattern) && objectPatterns.isEmpty()) {
                objectPatterns.add(DPObject.ALL_OBJECTS);
            }
            whatToExport.setObjects(objectPatterns);
            whatToExport.setExclude(excludePatterns);
            exportCommand.addExportObject(whatToExport);
        }
        // Name patterns add ExportObjects alongside the combined one rather than narrowing it.
        if (namePatterns.size() > 0) {
            for (DPPattern dpPattern : namePatterns) {
                exportCommand.addExportObject(new ExportObject(null, dpPattern.toString()));
            }
        }
        // Reached when no pattern option was set at all, so the command never runs with an empty
        // object list.
        if (exportCommand.getExportObjects().size() == 0) {
            logger.debug("No nested exportObject element was provided; all objects will be included into export");
            exportCommand.addExportObject(ExportObject.createAllObjectsExportObject());
        }

        try {
            // If this throws DPObjectsNotFoundException, nothing is saved and no rows are added
            // for this device and domain, and the task continues.
            FileResponse exportResponse = exportCommand.execute(getDevice());
            transformAndSave(exportResponse, file);

            // Sorting rereads and rewrites the saved file only; the report rows were already built
            // from the unsorted document.
            if (sortDpObjects) {
                logger.info("Sorting DataPower objects ...");
                DpObjectXmlSorter sorter = new DpObjectXmlSorter();
                sorter.sort(file, file);
            }
        } catch (DPObjectsNotFoundException notFoundEx) {
            logger.info("Didn't find any matching objects");
        }

    }

    private void transformAndSave(FileResponse exportResponse, File file) {
        XMLInput transformedXml = exportResponse.getFileAsXML();
        // May be null when no nested transform was created; only the default actions can then make
        // it non-null.
        TransformActionContainer currentTransformActionContaner = transformActionContainer;
        if (isDefaultTransform) {
            // The default delete goes into the user's own container, ahead of the user's actions.
            currentTransformActionContaner = injectDefaultTransformActions();
        }
        if (currentTransformActionContaner != null) {
            logger.debug("Transforming exported configuration ...");
            transformedXml.transform(currentTransformActionContaner);
        }
        // Runs after the transforms and before both saving and reporting, so the saved file and
        // the report see the same document.
        transformedXml.removeIntroducedNamespaces();
        if (isSaveExport) {
            XMLParsingUtils.persistXML(file, transformedXml.getDocument());
        }
        // The report uses the transformed document even when isSaveExport is false, so deleted
        // sections never reach the report.
        populateReport(confReport, transformedXml.getDocument(), getDevice());

    }


    private void populateReport(Report confReport, Document dpXml, Device device) {
        dpReportMaker.populateReports(confReport, dpXml, getDevice());
    }

    @Override
    protected void onCompletion() {
        // For CSV, the directory itself is handed to the renderer; for Excel, a single file such
        // as toDir/DataPowerConfigurationReport.xlsx is written.
        File output = toDir;
        ReportRenderer reportRenderer = new CsvReportRenderer();
        if (isExcel) {
            output = new File(toDir, reportFileName);
            reportRenderer = new ExcelReportRenderer();
        }
        reportRenderer.render(confReport, output, diff);

    }

    private TransformActionContainer injectDefaultTransformActions() {
        TransformActionContainer transformer = transformActionContainer;
        if (transformer == null) {
            transformer = new TransformActionContainer();
        }
        // define default transform actions
        String xpath = EXPORT_DETAILS_XPATH + XPATH_OR + IFACE_XPATH + XPATH_OR + FILES_XPATH;
        TransformAction transformAction = new DeleteTransformAction(xpath);
        // Marks the match as not required, so exports that lack some of these sections are still
        // handled.
        transformAction.setMatchRequired(false);
        // Inserted first so that user transforms run on XML from which these sections are already
        // gone.
        transformer.insertFirst(transformAction);
        return transformer;
    }

    @Option(name = "-objects", usage = "Comma-delimited list of object patterns to export in the format 'class:name, class:name'.")
    public void setObjects(String includeObjectsList) {
        List<DPObject> objs = ObjectListParser.parsePatternList(includeObjectsList);
        // Appends rather than replaces, so repeated -objects values add up; parsed entries use the
        // 'class:name' form.
        objectPatterns.addAll(objs);
    }

    @Option(name = "-exclude", usage = "Comma-delimited list of object patterns to exclude from export in the format 'class:name, class:name'.")
    public void setExclude(String excludeObjectsList) {
        List<DPObject> objs = ObjectListParser.parsePatternList(excludeObjectsList);
        // Also appends; these exclusions apply only to the combined ExportObject, not to the
        // per-name ones.
        excludePatterns.addAll(objs);
    }

    @Option(name = "-toDir", aliases = {"-dir"}, required = true, usage = "Folder/directory to save the reports and the exported files to.")
    public void setToDir(File dir) {
        this.toDir = dir;
    }

    @Option(name = "-reportFileName", aliases = {"-fileName"}, usage = "File name of the report relative to 'toDir'."+
            " Excel report defaults to "+DEFAULT_EXCEL_FILE_NAME)
    public void setReportFileName(String fileName) {
        this.reportFileName = fileName;
    }

    @Option(name = "-persisted", handler = BoolOptionHandler.class, usage = "Export only the persisted configuration.")
    public void setPersisted(Boolean persisted) {
        this.persisted = persisted;
    }

    @Option(name = "-namePattern", aliases = "-name", usage = "Regular expression defining what object names to export.")
    public void setNamePattern(String namePattern) {
        this.namePattern = namePattern;
    }

    @Option(name = "-classPattern", aliases = "-class", usage = "Regular expression defining what classes (types) to export.")
    public void setClassPattern(String classPattern) {
        this.classPattern = classPattern;
    }

    @Option(name = "-defaultTransform", handler = BoolOptionHandler.class,
            usage = "Apply default transformations to the exported XML configuration."
    )
    public void setDefaultTransform(boolean isDefaultTransform) {
        this.isDefaultTransform = isDefaultTransform;
    }

    @Option(name = "-sortObjects", handler = BoolOptionHandler.class, usage = "Sort DataPower objects alphabetically.")
    public void setSortObjects(boolean sortDpObjects) {
        this.sortDpObjects = sortDpObjects;
    }



    @Option(name = "-includeDebug", handler = BoolOptionHandler.class, usage = "Include probe data into export.")
    public void setIncludeDebug(boolean includeDebug) {
        this.includeDebug = includeDebug;
    }

    @Option(name = "-diff", handler = BoolOptionHandler.class,
            usage = "Only show differences in the report. Defaults to false.")
    public void setDiff(boolean isDiff) {
        this.diff = isDiff;
    }

    @Option(name = "-cleanToDir", handler = BoolOptionHandler.class,
            usage = "Remove all files and subdirectories in 'toDir' prior to generating reports. Defaults to true.")
    public void setCleanToDir(boolean isCleanDir) {
        this.isCleanToDir = isCleanDir;
    }
    @Option(name = "-excel", handler = BoolOptionHandler.class,
            usage = "Produce report in Excel format (CSV is the default).")
    public void setExcel(boolean isExcel) {
        this.isExcel = isExcel;
    }

    @Option(name = "-refObjects", handler = BoolOptionHandler.class, usage = "Include all objects referenced/required by exported objects.")
    public void setRefObjects(Boolean refObjects) {
        this.refObjects = refObjects;
    }

}
