/*
 * Fetches DataPower logs by sending a get-log request to each selected domain and prints them,
 * formatted with logFormat, to a stream or file. execute resolves the domains, opens the file if
 * one is set, calls retrieveLog and prints the tail with logTail. When following, it keeps polling
 * in autoLog and prints only newer entries. Each printed line passes through logEntry, which can
 * stop the run with a DPBuddyException on an error entry or a fail pattern. Every execute call
 * rebuilds the domain set and may replace the print stream.
 */
package com.melvetia.dpbuddy.log;

import com.melvetia.dpbuddy.BaseRequest;
import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPCommand;
import com.melvetia.dpbuddy.Device;
import com.melvetia.util.StringPatternUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Document;
import org.jdom2.Element;

public class GetLogCommand implements DPCommand<List<LogEntry>> {
    private static Log logger = LogFactory.getLog(GetLogCommand.class);

    private List<LogFilter> logFilters = new ArrayList<LogFilter>();
    /**
     * -1 prints all fetched entries; N >= 0 prints only the last N, so 0 prints none.
     */
    private int numberOfLines = -1;

    private boolean follow = false;
    /**
     * Pause between polls, in milliseconds, when following.
     */
    private int followInterval = 3 * 1000;
    /**
     * Insertion-ordered; every execute call rebuilds it from domainPatterns or from the device's
     * current domain.
     */
    private Set<String> domains = new LinkedHashSet<String>();
    private List<Pattern> domainPatterns = new ArrayList<Pattern>();

    private boolean failOnError = false;
    private Set<Pattern> failPatterns = new LinkedHashSet<Pattern>();
    /**
     * Handed to LogResponse.getLogEntries to build each entry's log string, which is the text
     * printed and matched against failPatterns.
     */
    private String logFormat = "{1,date,yyyy-MM-dd HH:mm:ss} |{2}|{6}|{5} {3}{0}";
    private BaseRequest request = new BaseRequest();
    public static final String GET_LOG_ELEMENT_NAME = "get-log";
    private File logFile;
    /**
     * Replaced by a stream on logFile during execute, and closed afterwards unless it is
     * System.out or System.err.
     */
    private PrintStream printStream = System.out;
    private boolean isPrintLog = true;

    public GetLogCommand() {
        // setLogName looks up this child, so it is created up front.
        this.request.addRequestChild(GET_LOG_ELEMENT_NAME);
    }

    public void setLogName(final String dpLogName) {
        final Element getLogElt = this.request.getRequestChild(GET_LOG_ELEMENT_NAME);
        getLogElt.setAttribute("name", dpLogName);
    }

    public void setNumberOfLines(final int numberOfLines) {
        this.numberOfLines = numberOfLines;
    }

    public void setPrintLog(final boolean isPrintLog) {
        this.isPrintLog = isPrintLog;
    }

    public void setFollow(final boolean follow) {
        this.follow = follow;
    }

    public void setFollowInterval(final int followInterval) {
        this.followInterval = followInterval;
    }

    public void addDomainPatterns(final String namePatterns) {
        this.domainPatterns.addAll(StringPatternUtils.stringToPatternList(namePatterns));
    }

    public void addDomainPatterns(final List<Pattern> namePatterns) {
        this.domainPatterns.addAll(namePatterns);
    }

    public void addDomainPattern(final Pattern namePattern) {
        this.domainPatterns.add(namePattern);
    }

    public void addLogFilter(final LogFilter filter) {
        this.logFilters.add(filter);
    }

    public boolean isFailOnError() {
        return this.failOnError;
    }

    public void setFailOnError(final boolean failOnError) {
        this.failOnError = failOnError;
    }

    public Set<Pattern> getFailPatterns() {
        return this.failPatterns;
    }

    public void addFailPatterns(final List<Pattern> failPatterns) {
        this.failPatterns.addAll(failPatterns);
    }

    public void addFailPatterns(final String failPatterns) {
        this.failPatterns.addAll(StringPatternUtils.stringToPatternList(failPatterns));
    }

    public String getLogFormat() {
        return this.logFormat;
    }

    public void setLogFormat(final String logFormat) {
        this.logFormat = logFormat;
    }

    public void setLogFile(final File logFile) {
        this.logFile = logFile;
    }

    public void setPrintStream(final PrintStream printStream) {
        this.printStream = printStream;
    }

    @Override
    public List<LogEntry> execute(final Device device) {
        // autoLog loops until an exception is thrown, so a file opened here would only be closed
        // when the run fails.
        if (this.follow && this.logFile != null) {
            throw new DPBuddyException("You can't save log to a file when 'follow' is set to 'true'.");
        }

        if (this.domainPatterns.size() > 0) {
            this.domains = device.fetchRequiredDomains(this.domainPatterns);
            logger.info("Retrieving logs from the following domains: " + this.domains);
        } else {
            // The command is reused for each env; only this device's domain is queried.
            this.domains.clear();
            this.domains.add(device.getCurrentDomain());
        }

        List<LogEntry> entries = null;
        FileOutputStream fos = null;
        if (this.logFile != null) {
            try {
                fos = new FileOutputStream(this.logFile);
            } catch (final FileNotFoundException e) {
                throw new DPBuddyException("Error creating file '%s' for saving the log file downloaded from the device",
                        this.logFile.getAbsolutePath());
            }
            this.printStream = new PrintStream(fos);
        }
        try {
            try {
                entries = retrieveLog(device, false);
                // Entries are fetched and returned even when printing is off, and follow is then
                // ignored.
                if (this.isPrintLog) {
                    logTail(entries, this.numberOfLines);
                    if (this.follow) {
                        autoLog(device, entries);
                    }
                }
            } finally {
                // Any stream other than System.out or System.err is closed here, including one
                // passed to setPrintStream. Closing the PrintStream also closes fos, and closing
                // fos a second time has no effect.
                if (this.printStream != null && this.printStream != System.out && this.printStream != System.err) {
                    this.printStream.close();
                }
                if (fos != null) {
                    fos.close();
                }
            }
        } catch (final IOException e) {
            throw new DPBuddyException("Error saving file to '%s'. Caused by:\n%s", e, this.logFile.getAbsolutePath(),
                    e.getMessage());
        }
        if (this.logFile != null) {
            logger.info(String.format("Saved DataPower log file has to '%s'", this.logFile.getAbsolutePath()));
        }
        return entries;
    }

    /**
     * Polls forever and ends only through an exception, such as a fail check in logEntry; an
     * interrupt during the sleep is just logged. Each poll skips the leading entries whose UTC is
     * not newer than the last entry of the previous fetch, and prints the rest. For example, with
     * a last old UTC of 100 and new UTCs 90, 100, 105, 110, i stops at 2 and 105 and 110 are
     * printed. When nothing is newer, nothing is printed and the old list stays the reference.
     * This relies on retrieveLog's sort.
     */
    private void autoLog(final Device device, final List<LogEntry> curEntries) {
        List<LogEntry> oldEntries = curEntries;
        while (true) {

            try {
                Thread.sleep(this.followInterval);
            } catch (final InterruptedException e) {
                logger.debug(e);
            }
            final List<LogEntry> newEntries = retrieveLog(device, true);

            LogEntry lastOldEntry = null;
            if (oldEntries.size() > 0) {
                lastOldEntry = oldEntries.get(oldEntries.size() - 1);
            }
            int i = 0;
            for (final LogEntry newEntry : newEntries) {
                if (lastOldEntry != null && newEntry.getUTC() <= lastOldEntry.getUTC()) {
                    i++;
                    continue;
                }

                logStartingWith(newEntries, i);
                oldEntries = newEntries;
                break;
            }
        }
    }

    /**
     * Sends the same request to each domain, builds entries with logFormat and applies the
     * filters. It then merges all entries and sorts them with LogEntry.TimestampComparator, so
     * entries from different domains interleave by time. quiet is true for follow polls.
     */
    private List<LogEntry> retrieveLog(final Device device, final Boolean quiet) {
        final ArrayList<LogEntry> logEntries = new ArrayList<LogEntry>();

        for (final String domain : this.domains) {
            final Document responseDoc = device.executeRequest(domain, this.request, quiet);
            final LogResponse response = new LogResponse(responseDoc);
            List<LogEntry> retrievedLogEntries = response.getLogEntries(this.logFormat);
            if (this.logFilters.size() > 0) {
                retrievedLogEntries = filterLogEntries(retrievedLogEntries, this.logFilters);
            }
            logEntries.addAll(retrievedLogEntries);
        }
        Collections.sort(logEntries, new LogEntry.TimestampComparator());
        return logEntries;
    }

    public static List<LogEntry> filterLogEntries(final List<LogEntry> logEntries, final LogFilter filter) {
        final List<LogFilter> filters = new ArrayList<LogFilter>();
        filters.add(filter);
        return filterLogEntries(logEntries, filters);
    }

    /**
     * An entry is kept when any filter matches and is added once even if several do. An empty
     * filter list keeps nothing, so retrieveLog skips the call when no filters are set.
     */
    public static List<LogEntry> filterLogEntries(final List<LogEntry> logEntries, final List<LogFilter> filters) {
        final List<LogEntry> filteredLogEntries = new ArrayList<LogEntry>();
        for (final LogEntry logEntry : logEntries) {
            for (final LogFilter filter : filters) {
                if (filter.matches(logEntry)) {
                    filteredLogEntries.add(logEntry);
                    break;
                }

            }

        }
        return filteredLogEntries;
    }

    private void logTail(final List<LogEntry> entries, final int numberOfLines) {
        int i = 0;
        for (final LogEntry entry : entries) {
            // Skips while more than numberOfLines entries remain from this one on. For example,
            // with 10 entries and 3 lines, i 0 to 6 are skipped and 7, 8 and 9 are printed.
            if (numberOfLines >= 0 && entries.size() - i > numberOfLines) {
                i++;
                continue;
            }

            logEntry(entry);
            i++;
        }
    }

    private void logStartingWith(final List<LogEntry> entries, final int startingI) {
        int i = startingI;
        for (; i < entries.size(); i++) {

            final LogEntry entry = entries.get(i);
            logEntry(entry);
        }
    }

    /**
     * The entry is printed before the checks, so the line that stops the run is still in the
     * output. Fail patterns use find, so a match anywhere in the formatted line counts.
     */
    private void logEntry(final LogEntry entry) {
        final String logMessage = entry.getLogString();
        this.printStream.println(logMessage);

        if (this.failOnError && entry.isError()) {
            throw new DPBuddyException("Encountered an error in DataPower logs. Log entry:\n" + logMessage);
        }
        for (final Pattern pattern : this.failPatterns) {
            final Matcher m = pattern.matcher(logMessage);
            if (m.find(0)) {
                throw new DPBuddyException("Encountered error pattern '%s' in DataPower logs. Log entry:\n%s",
                        pattern, logMessage);
            }
        }
    }
}
