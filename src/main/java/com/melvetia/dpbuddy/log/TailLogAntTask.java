/*
 * Ant task, also driven by args4j options, that fetches a device log and can keep following it.
 * The setters and addConfigured methods only record values. executeDPTask then copies each value
 * that was set onto a single GetLogCommand and runs it through executeRequest. Options are boxed
 * or zero-defaulted so that unset ones leave the command's own defaults alone. Fail and domain
 * patterns can come both from comma-delimited strings and from nested elements, and both sources
 * are passed on.
 */
package com.melvetia.dpbuddy.log;

import com.melvetia.dpbuddy.DPPattern;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.util.FilePathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.ExplicitBooleanOptionHandler;

public class TailLogAntTask extends BaseDPBuddyTask {
	
	/**
	 * Since 48 is positive, this default is always passed on unless set to zero or less, in which
	 * case the command keeps its own default.
	 */
	private int lines = 48;
	/**
	 * Boxed so that "not given" can be told apart from false; the same holds for failOnError.
	 */
	private Boolean follow;
	/**
	 * 0 means unset, since only positive intervals are passed to the command.
	 */
	private int followInterval;
	private Boolean failOnError;
	private String logTargetName;
	
	private String failPatternsString;
	private List<Pattern> failPatterns = new ArrayList<Pattern>();
	
	private String domainPatternsString;
	private List<Pattern> domainPatterns = new ArrayList<Pattern>();

	private String format;
	
	private File logFile;
	private Boolean appendTimestamp = false;
	
	/**
	 * Nested where filters go straight onto this command as Ant configures them, while all other
	 * settings are applied only in executeDPTask.
	 */
	private GetLogCommand getLog = new GetLogCommand();
	
	@Override
    public void executeDPTask() throws BuildException {
		
		if (logTargetName != null) {
			getLog.setLogName(logTargetName);
		}
		if (follow != null) {
			getLog.setFollow(follow);
		}
		if (failOnError != null) {
			getLog.setFailOnError(failOnError);
		}
		if (followInterval > 0) {
			getLog.setFollowInterval(followInterval);
		}
		if (lines > 0) {
			getLog.setNumberOfLines(lines);
		}
		if (format != null) {
			getLog.setLogFormat(format);
		}
		if (failPatternsString != null) {
			getLog.addFailPatterns(failPatternsString);
		}
		// When both forms are given, the string patterns are added first and then the
		// nested-element patterns.
		if (failPatterns.size() > 0) {
			getLog.addFailPatterns(failPatterns);
		}
		if (domainPatternsString != null) {
			getLog.addDomainPatterns(domainPatternsString);
		}
		if (domainPatterns.size() > 0) {
			getLog.addDomainPatterns(domainPatterns);
		}
		if (logFile != null) {
			// The timestamp is appended to the absolute path and the field is replaced before the
			// file is handed to the command.
			if (appendTimestamp != null && appendTimestamp) {
				String newFileName = FilePathUtils.appendTimestamp(logFile.getAbsolutePath());
				logFile = new File(newFileName);
			}
			getLog.setLogFile(logFile);
		}

		executeRequest(getLog);
		
	}

	@Option(name="-lines", aliases="-l", usage="Number of the most recent log entries to display.")
	public void setLines(int lines) {
		this.lines = lines;
	}

	@Option(name="-follow", aliases="-f", handler = ExplicitBooleanOptionHandler.class, usage="Continuously query the device and tail the log.")
	public void setFollow(Boolean auto) {
		this.follow = auto;
	}

	@Option(name="-failOnError", handler = ExplicitBooleanOptionHandler.class, usage="Fail whenever an error-level log entry is encountered.")
	public void setFailOnError(Boolean failOnError) {
		this.failOnError = failOnError;
	}

	@Option(name="-logTarget", usage="Name of the log target defined on the device.")
    public void setLogTarget(String logTargetName) {
        this.logTargetName = logTargetName;
    }
	
	@Option(name="-followInterval", usage="Interval in milliseconds used for continuously querying the device.")
	public void setFollowInterval(int followInterval) {
		this.followInterval = followInterval;
	}
	

    @Option(name="-domainPatterns", aliases="-domains", usage="Comma-delimited list of regular expressions specifying domains to get logs from.")
    public void setDomainPatterns(String domainPatterns) {
        this.domainPatternsString = domainPatterns;
    }

	/**
	 * Ant calls this once for each nested domainPattern element, and each call adds one compiled
	 * pattern.
	 */
	public void addConfiguredDomainPattern(DPPattern domainPattern) {
        this.domainPatterns.add(domainPattern.getPattern());
     }

	@Option(name="-failPatterns", usage="List of comma-delimited regular expression patterns. tailLog will raise an exception if it finds  one of the patterns in the log entry.")
	public void setFailPatterns(String failPatternsString) {
		this.failPatternsString =  failPatternsString;
	}

	public void addConfiguredFail(DPPattern fail) {
		this.failPatterns.add(fail.getPattern());
	}
	
	@Option(name="-format", usage="Format string.")
	public void setFormat(String format) {
		this.format = format;
	}
	
    public void addConfiguredWhere(DPObjectLogFilter filter) {
        getLog.addLogFilter(filter);
    }
	
	@Option(name="-logFile", usage="Local file to save the DataPower log file to.")
	public void setLogFile(File logFile) {
		this.logFile = logFile;
	}

	@Option(name="-appendTimestamp", handler = ExplicitBooleanOptionHandler.class, usage="When logFile is set, append the timestamp to the local log file name")
	public void setAppendTimestamp(Boolean appendTimestamp) {
		this.appendTimestamp = appendTimestamp;
	}
	
	
}
