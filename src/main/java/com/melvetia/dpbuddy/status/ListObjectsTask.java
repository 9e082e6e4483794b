package com.melvetia.dpbuddy.status;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ObjectListParser;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.cli.BoolOptionHandler;
import com.melvetia.dpbuddy.cryptoreport.ReportConst;
import com.melvetia.dpbuddy.export.ExportCommand;
import com.melvetia.dpbuddy.usage.UsageInspector;
import com.melvetia.dpbuddy.xmlutil.XMLInput;
import com.melvetia.reportframework.Report;
import com.melvetia.reportframework.ReportRow;
import com.melvetia.reportframework.Subreport;
import com.melvetia.reportframework.TextCol;
import com.melvetia.reportframework.TextRenderer;
import com.melvetia.util.StringPatternUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

/**
 * Lists the objects in one or more domains with their states, optionally filtered by state and
 * annotated with usage.
 */
public class ListObjectsTask extends BaseDPBuddyTask implements ReportConst {

    public static final int NAME_LENGTH = 23;
    public static final int STATE_LENGTH = 9;
    public static final String FORMAT = "%-10.9s%-17.16s%-19.18s%-23.22s%-9s%-9s%-9s%s%";
    public static final List<String> HEADERS = Arrays.asList("Device", "Domain", "Type (class)", "Name", "Op St.", "Adm St.", "Conf St.", "Usage");

    public static final int TOTAL_LENGTH = 97;

    private final List<DPObject> includeObjects = new ArrayList<DPObject>();
    private final List<DPObject> excludeObjects = new ArrayList<DPObject>();
    /**
     * Null means only the device's current domain is queried.
     */
    private String domainPatternsString;

    @Option(name = "-domainPatterns", aliases = "-domains", usage = "Comma-delimited list of regular expression patterns defining what domains to query.")
    public void setDomainPatterns(String domainPatterns) {
    	this.domainPatternsString = domainPatterns;
    }

    @Option(name = "-objects", usage = "Comma-delimited list of object patterns to include in the report in the format 'classPatter:namePattern, classPatter:namePattern'.")
    public void setObjects(String includeObjectsList) {
        // Each call adds to the list, so repeating the option combines the patterns.
        List<DPObject> objs = ObjectListParser.parsePatternList(includeObjectsList);
        this.includeObjects.addAll(objs);
    }

    @Option(name = "-exclude", usage = "Comma-delimited list of object patterns to exclude in the format 'classPatter:namePattern, classPatter:namePattern'.")
    public void setExclude(String excludeObjectsList) {
        List<DPObject> objs = ObjectListParser.parsePatternList(excludeObjectsList);
        this.excludeObjects.addAll(objs);
    }

    private boolean isUsage = false;
    @Option(name = "-usage", handler=BoolOptionHandler.class, usage = "Print usage of all matched objects.")
    public void setUsage(boolean isUsage) {
    	this.isUsage = isUsage;
    }
    
    private boolean isDown = false;
    @Option(name = "-down", handler=BoolOptionHandler.class, usage = "Only show the objects that are 'down'")
    public void setDown(boolean isDown) {
    	this.isDown = isDown;
    }
    
    private boolean isDisabled = false;
    @Option(name = "-disabled", handler=BoolOptionHandler.class, usage = "Only show the objects that are disabled")
    public void setDisabled(boolean isDisabled) {
    	this.isDisabled = isDisabled;
    }

    private boolean isEnabled = false;
    @Option(name = "-enabled", handler=BoolOptionHandler.class, usage = "Only show the objects that are enabled")
    public void setEnabled(boolean isEnabled) {
    	this.isEnabled = isEnabled;
    }
    
    /**
     * Defaults to true, so log labels and generated policies are left out unless this is turned
     * off.
     */
    private boolean isExcludeInternal= true;
    @Option(name = "-excludeInternal", handler=BoolOptionHandler.class, usage = "Exclude log labels and generated policies.")
    public void setExcludeInternal(boolean isExcludeInternal) {
    	this.isExcludeInternal = isExcludeInternal;
    }
    
    /**
     * The failure is raised only after the report has been logged, so the matching objects are
     * still shown.
     */
    private boolean failIfNotEmpty= false;
    @Option(name = "-fail", handler=BoolOptionHandler.class, usage = "Fail this command if there is at least one object in the list. Defaults to false.")
    public void setFail(boolean failIfNotEmpty) {
    	this.failIfNotEmpty = failIfNotEmpty;
    }
    
    /* (non-Javadoc)
     * @see com.melvetia.dpbuddy.BaseDPBuddyTask#executeDPTask()
     */
    @Override
    public void executeDPTask() throws BuildException {

    	Device device = getDevice();
    	
    	Set<String> domains = new HashSet<String>();
    	// With patterns, every matching domain is queried; without them, only the current domain
    	// is.
    	if (this.domainPatternsString != null){
    			domains = device.fetchRequiredDomains(StringPatternUtils
    					.stringToPatternList(this.domainPatternsString));
    	} else {
			domains.add(device.getCurrentDomain());
    	}
    	

		//Include all object types when no objects were specified.
    	if (this.includeObjects.isEmpty()) {
    		// Match every class when no include pattern was given. This is added to the field
    		// itself, so it remains after the run.
    		this.includeObjects.add(new DPObject(".*", null));
    	}
    	
		//Add the exclude list
		if (isExcludeInternal) {
			// These are also added to the field, so each execution appends them again.
			excludeObjects.add(new DPObject("LogLabel", null));
			excludeObjects.add(new DPObject("GeneratedPolicy", null));
		}

		//Create the report
		Report report = new Report(Arrays.asList("Device", "Domain", "Type (Class)"));
		Subreport subreport = report.subreport("Objects");
		// The column order here must match the order in which statusesToRows consumes headers().
		TextCol.ListBuilder colsBuilder = new TextCol.ListBuilder()
				.add("Device", -1)
				.add("Domain", -1)
				.add("Type (Class)", -1)
				.add("Name", -1)
				.add("Op St.", -1)
				.add("Adm St.", -1)
				.add("Conf St.", -1)
				.add("Details", -1)
				.add("Usage", -1);
		subreport.textCols(colsBuilder.cols());
	    for(String domain : domains) {

	    	Device curDevice = device.switchDomain(domain);
			//Perform the request
	    	Set<ObjectStatus> allObjects = curDevice.fetchObjects(includeObjects, excludeObjects, false);
			
			//Apply the filters
			Set<ObjectStatus> objects = new HashSet<ObjectStatus>();
			// The filters combine with AND. Setting both -enabled and -disabled removes every
			// object. -down keeps every object whose op state is not "up", including a missing
			// state.
			for(ObjectStatus objStatus : allObjects) {
				boolean matchesFilter = true;
				if (isEnabled && !objStatus.isEnabled()) {
					matchesFilter = false;
				}
				if (isDisabled && objStatus.isEnabled()) {
					matchesFilter = false;
				}
				if (isDown && objStatus.isUp()) {
					matchesFilter = false;
				}
				if (matchesFilter) {
					objects.add(objStatus);
				}
			}

			//Add the rows if the filters didn't filter them out
			if (!objects.isEmpty()) {
		        //Initialize the usage if configured.
				UsageInspector usageInspector = null;
				// The whole domain is exported only when usage is requested and at least one
				// object passed the filters. There is one export per domain, not one per object.
				if(isUsage) {
					XMLInput domainXml = ExportCommand.exportAll(curDevice);
					usageInspector = new UsageInspector(domainXml);
				}
				// The row's device cell comes from the original device, and its domain cell comes
				// from the loop variable.
				statusesToRows(device.getName(), domain, objects, report, colsBuilder.headers(), usageInspector);
	        }
	    }

		//Generate the report and log it.
		TextRenderer rendered = new TextRenderer();
		String reportText = rendered.render(report);
		logger.info(reportText);

		//If the report should fail and there are objects, raise an exception.
		if (failIfNotEmpty && !report.isEmpty()) {
			throw new DPBuddyException("Found the following objects:\n%s", reportText);
		}
		
    }

	/**
	 * Converts a list of {@link ObjectStatus} to rows and adds them to the "Objects" subreport of the provided
	 * report.  Optionally adds usage information if an inspector is provided.
	 * @param deviceName The name of the device.
	 * @param domain The domain that the objects are in.
	 * @param objects The objects to convert to rows.
	 * @param report The report.
	 * @param headers The column headers of the report rows.
	 * @param usageInspector The usage inspector, or null if usage should not be added.
	 */
    private void statusesToRows(String deviceName, String domain, Set<ObjectStatus> objects,
    		Report report, List<String> headers, UsageInspector usageInspector) {
		for (ObjectStatus objectStatus : objects) {
			// A fresh iterator for each row. The eight cells below take the first eight headers in
			// order, so adding or reordering columns must be done in both places.
			Iterator<String> i = headers.iterator();
    		ReportRow row = new ReportRow();
    		row.addCell(i.next(), deviceName)
    			     .addCell(i.next(), domain)
    			     .addCell(i.next(), objectStatus.getClazz())
    			     .addCell(i.next(), objectStatus.getName())
    			     .addCell(i.next(), objectStatus.getOpState())
    			     .addCell(i.next(), objectStatus.getAdminState())
    			     .addCell(i.next(), objectStatus.getConfigState())
    			     .addCell(i.next(), objectStatus.getErrorCode());
			//Add usages if inspector is set
			if (usageInspector != null && objectStatus.isUp()) {
				// Usage is looked up only for objects that are up; other rows have no Usage cell.
				String usagePath = DPObject.objectListToString(usageInspector.findUsages(new DPObject(objectStatus)));
				// Added by literal name, because the header iterator stops before "Usage".
				row.addCell("Usage", usagePath);
			}
			report.addConfObjRow("Objects", row);
				
		}
	}

	/**
	 * Returns true because this command generates it's own output and does not
	 * need additional logging.
	 * @return true because this command generates it's own output and does not
	 * need additional logging.
	 */
	@Override
	protected boolean isSuppressDomainLogging() {
		return true;
	}
	
}
