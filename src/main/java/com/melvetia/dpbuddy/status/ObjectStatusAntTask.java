/*
 * Prints a fixed-width table of object states for one or more domains. The domains come either
 * from regular-expression patterns resolved by the device or, without patterns, from the device's
 * current domain. Include and exclude object patterns are collected from the options beforehand.
 * For each domain, the device is switched to it and the matching object statuses are fetched.
 * Those statuses are turned into rows in the header's column order and logged under a single
 * header.
 */
package com.melvetia.dpbuddy.status;

import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ObjectListParser;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.util.StringPatternUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

/**
 * Provides the running status of the DataPower objects.
 *
 */
public class ObjectStatusAntTask extends BaseDPBuddyTask {

    /**
     * NAME_LENGTH matches the Name column width in FORMAT, and STATE_LENGTH matches the width of
     * each of the three state columns.
     */
    public final static int NAME_LENGTH = 23;
    public static final int STATE_LENGTH = 9;
    /**
     * Each column is left-justified, padded to its width and cut one character shorter, so a cell
     * always ends in at least one space. For example, a 14-character device name in %-10.9s prints
     * its first nine characters and then a space.
     */
    public static final String FORMAT = "%-10.9s%-17.16s%-19.18s%-23.22s%-9s%-9s%-9s";

    public final static List<String> HEADERS = Arrays.asList("Device", "Domain", "Type (class)", "Name",
        "Op St.", "Adm St.", "Conf St.");
    public final static int TOTAL_LENGTH = 97;

    private List<DPObject> includeObjects = new ArrayList<DPObject>();
    private List<DPObject> excludeObjects = new ArrayList<DPObject>();
    private String domainPatternsString;

    @Option(name = "-domainPatterns", aliases = "-domains",
        usage = "Comma-delimited list of regular expression patterns defining what domains to query.")
    public void setDomainPatterns(final String domainPatterns) {
        this.domainPatternsString = domainPatterns;
    }

    @Option(name = "-objects", usage = "Comma-delimited list of object patterns to include in the report in the format 'classPatter:"
        + "namePattern, classPatter:namePattern'.")
    public void setObjects(final String includeObjectsList) {
        // Each call parses its list and appends to the field, so a repeated option adds to the
        // earlier patterns rather than replacing them.
        List<DPObject> objs = ObjectListParser.parsePatternList(includeObjectsList);
        includeObjects.addAll(objs);
    }

    @Option(name = "-exclude", usage = "Comma-delimited list of object patterns to exclude in the format 'classPatter:"
        + "namePattern, classPatter:namePattern'.")
    public void setExclude(final String excludeObjectsList) {
        List<DPObject> objs = ObjectListParser.parsePatternList(excludeObjectsList);
        excludeObjects.addAll(objs);
    }

    /**
     * fetches object statuses. Throws {@link BuildException}.
     */
    @Override
    public void executeDPTask() throws BuildException {
        Device device = getDevice();

        Set<String> domains = new HashSet<>();
        if (domainPatternsString != null) {
            // The matched domains come back as a set, so each domain is queried once.
            domains = device.fetchRequiredDomains(StringPatternUtils.stringToPatternList(domainPatternsString));
        } else {
            domains.add(device.getCurrentDomain());
        }

        // add a wildcard to the list of include objects. If only excludes are provided, we will assume that
        // the intent is to do everything else
        if (includeObjects.isEmpty()) {
            // A class pattern of .* with a null name; it is added to the field itself, so it stays
            // in the include list if the same task object runs again.
            includeObjects.add(new DPObject(".*", null));
        }

        logger.info(TabularReport.genHeader(HEADERS, FORMAT, TOTAL_LENGTH));
        // With this false, a domain where nothing matches yields an empty set instead of failing,
        // and that domain prints no rows.
        final boolean failIfNoObjects = false;
        for (String domain : domains) {
            Set<ObjectStatus> objects = device.switchDomain(domain).fetchObjects(includeObjects, excludeObjects, failIfNoObjects);
            if (!objects.isEmpty()) {
                // Row values follow the HEADERS order: device, domain, class, name, then
                // operational, admin and config state.
                List<List<Object>> data = statusesToRows(device.getName(), domain, objects);
                logger.info(TabularReport.genRows(data, FORMAT));
            }
        }
    }

    private List<List<Object>> statusesToRows(final String deviceName, final String domain, final Set<ObjectStatus> objects) {
        List<List<Object>> data = new ArrayList<>();
        for (ObjectStatus object : objects) {
            List<Object> row = new ArrayList<>();
            row.add(deviceName);
            row.add(domain);
            row.add(object.getClazz());
            row.add(object.getName());
            row.add(object.getOpState());
            row.add(object.getAdminState());
            row.add(object.getConfigState());
            data.add(row);
        }

        return data;
    }
    
    @Override
    protected boolean isSuppressDomainLogging() {
        return true;
    }

}
