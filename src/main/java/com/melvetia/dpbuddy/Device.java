/*
 * Wraps a connection's settings and sends management requests through DPClient, then builds on
 * them to fetch object statuses, file store listings and domain names, and to save the
 * configuration. Domain switching leaves this instance alone: switchDomain builds a new Device
 * around a new DPConnection and sets the domain there. Each object fetch runs a fresh
 * ObjectStatusCommand against this device and filters the statuses it returns. Domain fetches read
 * either DomainStatus values or Domain objects from the default domain, then keep the names that
 * fully match the given regex patterns. Static helpers handle file store prefixes on paths.
 */
package com.melvetia.dpbuddy;

import com.melvetia.dpbuddy.action.ActionCommand;
import com.melvetia.dpbuddy.client.DPClient;
import com.melvetia.dpbuddy.filemanagement.DPFileOrDir;
import com.melvetia.dpbuddy.filemanagement.FileStoreInfoResponse;
import com.melvetia.dpbuddy.filemanagement.GetFileStoreInfoCommand;
import com.melvetia.dpbuddy.status.ObjectStatus;
import com.melvetia.dpbuddy.status.ObjectStatusCommand;
import com.melvetia.dpbuddy.status.ObjectStatusResponse;
import com.melvetia.dpbuddy.status.StatusCommand;
import com.melvetia.dpbuddy.status.StatusResponse;
import com.melvetia.util.FilePathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.util.StreamReaderDelegate;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Document;

public class Device
{
    public static final String DEFAULT_DOMAIN_NAME = "default";
    private final Log logger = LogFactory.getLog(getClass());

    /**
     * Used by every request this device sends; a Device made by the copy constructor gets its own
     * DPConnection instance built from this one.
     */
    private final DPConnection connectionSettings;

    Device(DPConnection connectionSettings)
    {
        this.connectionSettings = connectionSettings;
    }

    public DPConnection getDPConnection()
    {
        return connectionSettings;
    }

    public Device(Device anotherDevice)
    {
        this.connectionSettings = new DPConnection(anotherDevice.connectionSettings);
    }

    public Device switchDefaultDomain() {
        return switchDomain(DEFAULT_DOMAIN_NAME);
    }

    /**
     * Returns a new Device and leaves the caller's domain unchanged, since setDomain acts on the
     * new instance's connection settings.
     */
    public Device switchDomain(String domain) {
        Device newDevice = new Device(this);
        newDevice.connectionSettings.setDomain(domain);
        return newDevice;
    }

    public String getCurrentDomain() {
        return connectionSettings.getDomain();
    }

    public String getName()
    {
        return connectionSettings.getDeviceName();
    }

    public static final String DEFAULT_FILESTORE = "local";

    public static String prependDefaultFileStore(String path)
    {
        return prependFileStore(DEFAULT_FILESTORE, path);
    }

    /**
     * The ":/" substring is the only test for an existing prefix. So "cert:/x" is kept as it is
     * apart from normalization, while "a/b" with fileStore "local" becomes "local:/a/b" before
     * FilePathUtils.normalize.
     */
    public static String prependFileStore(String fileStore, String path)
    {
        // if not already prepended
        if (!path.contains(":/"))
        {
            path = fileStore + ":/" + path;
        }
        path = FilePathUtils.normalize(path);
        return path;
    }

    /**
     * After normalizing with forward slashes, a path is a root when it has a colon and nothing
     * after the first colon, or when the text after the colon (the whole path if there is none) is
     * non-empty and made only of slashes. For example, "local:/" and "/" are roots, while
     * "local:/a" is not.
     */
    public static boolean isFileStoreRoot(String path)
    {
        path = FilenameUtils.normalize(path, true);
        String pathWithoutFileStorePrefix = path;
        if (path.contains(":"))
        {
            pathWithoutFileStorePrefix = StringUtils.substringAfter(path, ":");
        }
        return (path.contains(":") && StringUtils.isEmpty(pathWithoutFileStorePrefix)) ||
                (StringUtils.isNotEmpty(pathWithoutFileStorePrefix) && StringUtils.containsOnly(pathWithoutFileStorePrefix, '/'));
    }

    public Document executeRequest(DPRequest request)
    {
        return DPClient.executeRequest(connectionSettings, request);
    }

    /**
     * validate is not called here, so callers must call it on the returned ResultResponse to turn
     * failed results into exceptions.
     */
    public ResultResponse executeRequestWithResultResponse(DPRequest request)
    {
        Document responseDoc = executeRequest(request);
        return new ResultResponse(responseDoc);
    }

    public Document executeRequest(StreamReaderDelegate responseParser, DPRequest request) {
        return DPClient.executeRequest(responseParser, connectionSettings, request);
    }
    /**
     * Executes the request, optionally using the 2004 version of the management URL.
     *
     * @param request request to send
     * @param use2004URL whether to use the 2004 management URL
     * @return the response document
     */
    public Document executeRequest(DPRequest request, boolean use2004URL) {
        return DPClient.executeRequest(connectionSettings, request, use2004URL);
    }

    public Document executeRequest(String domain, DPRequest request, boolean quiet) {
        return DPClient.executeRequest(null, null, connectionSettings, domain, request, quiet, false);
    }

    public Document executeRequest(String domain, DPRequest request) {
        return executeRequest(domain, request, false);
    }

    public Set<ObjectStatus> fetchObjects() {
        return execObjectStatusCommand().getObjectStatuses();
    }

    /**
     * Passes no exclusions and mustMatch true, so every filter is expected to match an existing
     * object.
     */
    public Set<ObjectStatus> fetchExistingObjects(Iterable<? extends DPObject> filters)
    {
        return execObjectStatusCommand().getObjectStatuses(filters, Collections.emptyList(), true);
    }

    public Set<ObjectStatus> fetchExistingObjects(Iterable<? extends DPObject> includeFilters, Iterable<? extends DPObject> excludeFilters)
    {
        return fetchObjects(includeFilters, excludeFilters, true);
    }

    public Set<ObjectStatus> fetchObjects(Iterable<? extends DPObject> filters, boolean mustMatch)
    {
        return execObjectStatusCommand().getObjectStatuses(filters, Collections.emptyList(), mustMatch);
    }

    public Set<ObjectStatus> fetchObjects(Iterable<? extends DPObject> filters, Iterable<? extends DPObject> excludeFilters, boolean mustMatch)
    {
        return execObjectStatusCommand().getObjectStatuses(filters, excludeFilters, mustMatch);
    }

    public Set<ObjectStatus> fetchUnsavedObjects() {
        return execObjectStatusCommand().getUnsavedObjectStatuses();
    }

    /**
     * Runs a new ObjectStatusCommand on every call; nothing is cached in this class, so each fetch
     * method issues its own status request.
     */
    private ObjectStatusResponse execObjectStatusCommand() {
        ObjectStatusCommand osc = new ObjectStatusCommand();
        return osc.execute(this);
    }

    /**
     * Unlike fetchObjects(DPObject, boolean), this single-filter form goes through
     * fetchExistingObjects and so always uses mustMatch true.
     */
    public Set<ObjectStatus> fetchObjects(DPObject filter)
    {
        List<DPObject> filters = new ArrayList<>();
        filters.add(filter);
        return fetchExistingObjects(filters);
    }

    public Set<ObjectStatus> fetchObjects(DPObject filter, boolean mustMatch)
    {
        List<DPObject> filters = new ArrayList<>();
        filters.add(filter);
        return fetchObjects(filters, mustMatch);
    }

    /**
     * Fetches the full file store info from the device and filters it locally by pattern.
     */
    public List<DPFileOrDir> fetchMatchingFileInfo(String pattern, boolean filesOnly)
    {
        GetFileStoreInfoCommand getFileStoreInfoCmd = new GetFileStoreInfoCommand();
        FileStoreInfoResponse fileStoreInfo = getFileStoreInfoCmd.execute(this);
        return fileStoreInfo.findMatching(pattern, filesOnly);
    }

    public List<DPFileOrDir> fetchMatchingFileInfoSkipOverMatchingDirs(String pattern)
    {
        GetFileStoreInfoCommand getFileStoreInfoCmd = new GetFileStoreInfoCommand();
        FileStoreInfoResponse fileStoreInfo = getFileStoreInfoCmd.execute(this);
        return fileStoreInfo.findMatchingSkipOverMatchingDirs(pattern);
    }

    /**
     * Collects the Domain values of a DomainStatus request; the HashSet drops duplicates and
     * order.
     */
    public Set<String> fetchDomains() {
        StatusCommand command = new StatusCommand("DomainStatus");
        StatusResponse response = command.execute(this);
        return new HashSet<>(response.getStatusValues("Domain"));
    }

    public Set<String> fetchRequiredDomains(final Iterable<Pattern> patterns) {
        return fetchDomains(patterns, true);
    }

    /**
     * Returns a new set without entries equal to "default" ignoring case, so {"Default","dev"}
     * gives {"dev"}; the input set is not modified.
     */
    public static Set<String> removeDefaultDomain(Set<String> domains)
    {
        Set<String> filteredDomains = new HashSet<>();
        for (String domain : domains)
        {
            if (!DEFAULT_DOMAIN_NAME.equalsIgnoreCase(domain))
            {
                filteredDomains.add(domain);
            }
        }
        return filteredDomains;
    }

    public static String booleanToToggle(boolean bool) {
        return bool ? "on" : "off";
    }

    /**
     * Lists Domain objects (a DPObject with a null name) from the default domain with mustMatch
     * true. A domain is marked disabled when it is not enabled or is deleted. Patterns are then
     * applied to all domains, and disabled ones are dropped afterwards with an info log. Because
     * of that order, a pattern that matches only a disabled domain does not throw even when
     * isMatchRequired is set; it just adds nothing.
     */
    public Set<String> fetchEnabledDomains(final Iterable<Pattern> patterns, boolean isMatchRequired) {

        List<DPObject> includeObjects = new ArrayList<>();
        includeObjects.add(new DPObject("Domain", null));

        List<DPObject> excludeObjects = new ArrayList<>();

        // get all domains in default domain
        Set<ObjectStatus> domainObjs = switchDefaultDomain().fetchObjects(includeObjects, excludeObjects, true);

        Set<String> allDomains = new HashSet<>();
        Set<String> disabledDomains = new HashSet<>();
        for (ObjectStatus objectStatus : domainObjs)
        {
            allDomains.add(objectStatus.getName());
            if (!objectStatus.isEnabled() || objectStatus.isDeleted())
            {
                disabledDomains.add(objectStatus.getName());
            }
        }

        Set<String> matchedDomains = filterDomains(allDomains, patterns, isMatchRequired);
        Set<String> enabledMatchedDomains = new HashSet<>();
        for (String domain : matchedDomains)
        {
            if (!disabledDomains.contains(domain))
            {
                enabledMatchedDomains.add(domain);
            }
            else
            {
                logger.info("Domain " + domain + " is disabled, removed from the list");
            }
        }

        return enabledMatchedDomains;
    }

    public Set<String> fetchDomains(final Iterable<Pattern> patterns, boolean isMatchRequired) {

        Set<String> allDomains = fetchDomains();
        return filterDomains(allDomains, patterns, isMatchRequired);
    }

    /**
     * For each pattern, keeps the domains whose whole name matches (Matcher.matches, not find), so
     * "dev" does not match "dev2". The LinkedHashSet keeps first-match order across patterns and
     * drops repeats. A pattern with zero matches throws when isMatchRequired and otherwise only
     * logs; an empty pattern list yields an empty set.
     */
    private Set<String> filterDomains(Set<String> allDomains, Iterable<Pattern> patterns, boolean isMatchRequired)
    {
        Set<String> matchedDomains = new LinkedHashSet<>();
        for (Pattern pattern : patterns)
        {
            int matchesCount = 0;
            for (String domain : allDomains) {

                Matcher matcher = pattern.matcher(domain);
                if (matcher.matches())
                {
                    matchedDomains.add(domain);
                    matchesCount++;
                }
            }
            if (matchesCount == 0)
            {
                if (isMatchRequired)
                {
                    throw new DPBuddyException("Could not find a DataPower domain matching the pattern '%s'", pattern);
                }
                else
                {
                    logger.info("Didn't find any domains matching the pattern '" + pattern + "', continuing");
                }
            }
        }
        return matchedDomains;
    }

    public static String getFileStorePrefixFromDPPath(String path)
    {
        int colonPos = path.indexOf(':');
        if (colonPos < 0)
        {
            throw new DPBuddyException("Invalid DataPower path '%s'. The path must contain filestore prefix such as 'local://'", path);
        }
        return path.substring(0, colonPos + 1);
    }

    /**
     * Executes "SaveConfig" command.
     */
    public void saveConfiguration() {
        ActionCommand saveCmd = new ActionCommand("SaveConfig");
        saveCmd.execute(this);
    }
}
