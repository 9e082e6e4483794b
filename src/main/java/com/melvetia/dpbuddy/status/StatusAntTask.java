/*
 * Fetches DataPower status for one or more status classes and logs it either as readable text or
 * as JSON events. In plain mode, one required class is queried in the current domain and each
 * status record is logged as name: value pairs. In JSON mode, the -class value plus any supplied
 * status types are queried in the domains matched by -domainPatterns, or else in the current
 * domain. Each result becomes an Event, written to the "dp-status" logger and kept for
 * executeAndProduceJson callers. A failed query becomes an error event rather than stopping the
 * run.
 */
package com.melvetia.dpbuddy.status;

import com.google.gson.JsonObject;
import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPConnectionException;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.cli.BoolOptionHandler;
import com.melvetia.dpbuddy.cli.DPBuddyCliExecutor;
import com.melvetia.dpbuddy.cli.DPBuddyMain;
import com.melvetia.eventmodel.Event;
import com.melvetia.eventmodel.EventType;
import com.melvetia.util.StringPatternUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches regular status (e.g., FilesystemStatus) via a task in the build.xml file.
 */
public class StatusAntTask extends BaseDPBuddyTask {
    /**
     * Logger that receives every JSON event line, so logging configuration can route status output
     * apart from task logging.
     */
    public static final String STATUS_LOGGER_NAME = "dp-status";

    private final Logger jsonStatusLogger = LoggerFactory.getLogger(STATUS_LOGGER_NAME);

    @Option (name="-class", aliases = {"-type"},
            usage = "Type ('class') of the DataPower object, e.g., FilesystemStatus. See xml-mgmt.xsd, StatusEnum for a complete list.")
    private String clazz;
    public void setClass(String clazz) {
        this.clazz = clazz;
    }

    /**
     * Extra status types queried in JSON mode on top of -class; set by executeAndProduceJson and
     * emptied by instantiate.
     */
    private List<String> statusTypes = new ArrayList<>();

    private boolean isJson;
    /**
     * When true, events go only to the status logger; set by executeAndProduceJson and never
     * reset.
     */
    private boolean isPrintToJsonLogOnly = false;

    private String domainPatternsString;

    /** @param json Whether to print output as JSON */
    /*
        For plain text output, each status element is printed on a separate line
    */
    @Option (name="-json",
            handler = BoolOptionHandler.class,
            usage="Output status in JSON format as opposed to a more human-readable name:value format. " +
                    "Defaults to false.")
    public void setJson(boolean json) {
        // Start and completion logging is turned off in JSON mode and on otherwise.
        isJson = json;
        setLogStartAndCompletion(!isJson);
    }
    @Option (name="-domainPatterns", aliases = {"-domains"},
            usage="Comma-delimited list of regular expression patterns defining what domains to query.")
    public void setDomainPatterns(String domainPatterns) {
        domainPatternsString = domainPatterns;
    }

    /**
     * Accumulates JSON events across execute runs until executeAndProduceJson clears it.
     */
    private final List<Event> jsonEvents = new ArrayList<>();

    /**
     * Comma-separated status classes that are queried in every selected domain; all other classes
     * are queried in the current domain only.
     */
    public static final String DEFAULT_MULTI_DOMAIN_TYPES = "ServicesStatus, ObjectStatus";

    @Override
    public void executeDPTask() throws BuildException {
        Device device = getDevice();

        if (isJson) {
            setLogStartAndCompletion(false);

            List<String> statusTypesToUse = new ArrayList<>();
            if (clazz != null) {
                statusTypesToUse.add(clazz);
            }
            // With no -class and no status types the list is empty, and nothing is queried or
            // printed.
            statusTypesToUse.addAll(statusTypes);

            Set<String> domains = new HashSet<>();
            if (domainPatternsString != null) {
                // The comma-delimited regular expressions are resolved to concrete domain names on
                // the device.
                domains = getDevice().fetchRequiredDomains(StringPatternUtils.stringToPatternList(domainPatternsString));
            } else {
                domains.add(device.getCurrentDomain());
            }

            List<Event> events = fetchJsonEvents(device, domains, statusTypesToUse);
            printJson(events);
            jsonEvents.addAll(events);
        } else {
            // Plain mode needs -class, and validation errors are thrown before any request is
            // sent.
            validator.validateRequired(clazz, "class", "Status class");
            validator.throwIfErrors();

            StatusCommand statusRequest = new StatusCommand(clazz);
            StatusResponse response = statusRequest.execute(getDevice());
            logger.info(String.format("Status for the class '%s':", StatusUtils.getDisplayClass(clazz)));
            String statusString = response.toStatusString();
            // A response with no records yields an empty string, which is reported as nothing
            // found.
            if (! statusString.isEmpty()) {
                logger.info(statusString);
            } else {
                logger.info("No object of the given class was found");
            }
        }
    }

    private List<Event> getJsonEvents() {
        return jsonEvents;
    }

    /**
     * Runs the task in JSON mode for the given types and returns this run's events, writing them
     * only to the status logger. The returned list is the task's own, so a later call clears what
     * an earlier caller holds.
     */
    public List<Event> executeAndProduceJson (List<String> statusTypes) {
        this.statusTypes = statusTypes;
        setJson(true);
        jsonEvents.clear();
        isPrintToJsonLogOnly = true;
        execute();
        return getJsonEvents();
    }

    /**
     * Builds the "status" task from the CLI command definitions, drops preset status types,
     * applies an optional config file and then project properties. The cast relies on the "status"
     * command producing this class.
     */
    public static StatusAntTask instantiate(String configFilePath) {
        DPBuddyCliExecutor commandFactory = new DPBuddyCliExecutor(DPBuddyMain.getCliCmdDefs());
        BaseDPBuddyTask task = commandFactory.instantiateTask("status");
        StatusAntTask statusTask = (StatusAntTask) task;
        statusTask.statusTypes.clear();
        if (configFilePath != null) {
            statusTask.setConfigFile(configFilePath);
        }
        commandFactory.setProjectProperties(statusTask);
        return statusTask;
    }

    private List<Event> fetchJsonEvents (Device device, Set<String> domains, List<String> statusTypes) {
        List<Event> jsonEvents = new ArrayList<>();
        for (String statusType : statusTypes) {
            jsonEvents.addAll(fetchJsonEventsForType(device, domains, statusType));
        }
        return jsonEvents;
    }
    private List<Event> fetchJsonEventsForType (Device device, Set<String> domains, String statusType) {
        List<Event> jsonEvents = new ArrayList<>();
        List<String> domainsForCurType = new ArrayList<>();
        // e.g. ServicesStatus with domains {A, B} queries both A and B, while FilesystemStatus
        // queries only the current domain even when patterns were given.
        if (isMultiDomainStatus(statusType)) {
            // Loop through the filtered domains
            domainsForCurType.addAll(domains);
        } else {
            domainsForCurType.add(device.getCurrentDomain());
        }

        for (String domain : domainsForCurType) {
            jsonEvents.addAll(fetchJsonEventsForDomainAndType(device, domain, statusType));
        }

        // Only the first event of each status type is flagged, marking where that type's batch
        // begins in the combined list.
        setBatchStart(jsonEvents);

        return jsonEvents;
    }
    /**
     * Mark the first event in the list as a batch start.
     * @param jsonEvents Events to set the first one as a batch start on
     */
    private void setBatchStart (List<Event> jsonEvents) {
        if (jsonEvents.size() > 0) {
            Event firstEvent = jsonEvents.get(0);
            firstEvent.setBatchStart(true);
        }
    }
    private final String multiDomainTypesStr = DEFAULT_MULTI_DOMAIN_TYPES;

    private boolean isMultiDomainStatus (String statusType) {
        // The list is split on every call; trimming lets " ObjectStatus" match, and matching
        // ignores case.
        String[] types = StringUtils.splitByWholeSeparator(DEFAULT_MULTI_DOMAIN_TYPES, ",");
        for (String type : types) {
            if (statusType.equalsIgnoreCase(type.trim())) {
                return true;
            }
        }
        return false;
    }

    private List<Event> fetchJsonEventsForDomainAndType(Device device, String domain, String statusType) {
        StatusCommand statusRequest = new StatusCommand(statusType);
        List<Event> jsonEvents = new ArrayList<>();
        JsonStatusEventCreator jsonCreator = JsonStatusEventCreator.instance();
        try {
            StatusResponse response = statusRequest.execute(device, domain);
            // Each record under dp:status becomes one event, tagged with the domain and the
            // environment properties.
            for (JsonObject jsonObj : response.toJson()) {
                Event event = jsonCreator.createStatusEvent(getDevice(), domain, propsFromEnvContext(), statusType, jsonObj);
                jsonEvents.add(event);
            }
        } catch (DPConnectionException | DPBuddyException e) {
            logger.error(e);
            EventType eventType = EventType.ERROR;
            if (e instanceof DPConnectionException) {
                eventType = EventType.CONNECTION_ERROR;
            }
            Event errorEvent= jsonCreator.createErrorEvent(device, eventType, e);
            jsonEvents.add(errorEvent);
        }
        return jsonEvents;
    }

    /**
     *
     * @return Values from the environment context to be set on an Event.  Currently, this returns the
     * environment as a property.
     */
    private JsonObject propsFromEnvContext() {
        // Returns an empty object when no environment label is set.
        JsonObject json = new JsonObject();
        String environment = getEnvironmentLabel();
        if (environment != null) {
            json.addProperty("environment", environment);
        }
        return json;
    }

    private void printJson(List<Event> jsonEvents) {
        for (Event event : jsonEvents) {
            String eventStr = event.json().toString();
            jsonStatusLogger.info(eventStr);
            if (! isPrintToJsonLogOnly) {
                logger.info(eventStr);
            }
        }
    }
}
