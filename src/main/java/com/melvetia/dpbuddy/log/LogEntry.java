/*
 * Wraps one DataPower XML log-entry element (JDOM) and exposes its fields, a one-line text
 * rendering and a JSON form. The constructor parses the time and the transaction id into longs
 * right away, so a bad entry fails at construction. The other getters read the element each time
 * they are called. format() fills a MessageFormat pattern from those getters, and
 * TimestampComparator orders entries by their utc value.
 */
package com.melvetia.dpbuddy.log;

import com.google.gson.JsonObject;
import com.melvetia.util.JsonGsonUtils;

import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Element;

/**
 * Representation of the DataPower log entry
 */
public class LogEntry {
	public static final String TRAN_ID_FIELD = "tran_id";
	public static final String GLOBAL_TRAN_ID_FIELD = "global_tran_id";
	
	/**
	 * The UTC time stamp (milliseconds since January 1, 1970) for this logEntry.
	 */
	private long utc;
	/** The transaction id associate with this logEntry.  */
	private long tid;
	
	private Element logEntryElt;
	
	/**
	 * Argument indices are {0} message, {1} timestamp, {2} abbreviated level, {3} formatted
	 * class/object, {4} tid, {5} domain with a trailing bar, and {6} category; the default pattern
	 * leaves out {4}.
	 */
	public static final String DEFAULT_LOG_FORMAT = "{1,date,yyyy-MM-dd HH:mm:ss} |{2}|{6}|{5} {3}{0}"; 

	public LogEntry(Element logEntryElt, String format) {
		this.logEntryElt = logEntryElt;
		// A null format keeps DEFAULT_LOG_FORMAT.
		if (format != null) {
			setFormat(format);
		}
		populate();
	}
	
	public LogEntry(Element logEntryElt) {
		this(logEntryElt, null);
	}

	/**
	 * A missing time element causes a NullPointerException, and a missing or non-numeric utc or
	 * transaction value causes a NumberFormatException.
	 */
	private void populate() {
		// setting UTC
		String timeS = logEntryElt.getChild("time").getAttributeValue("utc");
		utc = Long.parseLong(timeS);
		// setting tid
		String tidS = logEntryElt.getChildText("transaction");
		tid = Long.parseLong(tidS);
	}

	/**
	 * @return The UTC time stamp (milliseconds since January 1, 1970) for this logEntry.
	 */
	public long getUTC() {
		return utc;
	}
	
	public String getDomain() {
		return logEntryElt.getAttributeValue("domain");
	}

	public String getCategory() {
		return logEntryElt.getChildText("type");
	}
	
	public String getMessage() {
		return logEntryElt.getChildText("message");
	}

	public String getObject() {
		return logEntryElt.getChildText("object");
	}
	
	public String getDPClass() {
		return logEntryElt.getChildText("class");
	}

	/**
	 * Class "mpgw" with object "svc" gives "mpgw (svc): ", object alone gives "(svc): ", and
	 * neither gives "", so {3} in the pattern adds nothing.
	 */
	public String getFormattedObject() {
		String object = getObject();
		String clazz = getDPClass();
		StringBuilder buf = new StringBuilder("");
		if (StringUtils.isNotBlank(clazz)) {
			buf.append(clazz);
		}
		if (StringUtils.isNotBlank(object)) {
			if (buf.length() > 0) {
				buf.append(' ');
			}
			buf.append("(" + object + ")");
		}
 		if (buf.length() > 0) {
			buf.append(": ");
		}
		return buf.toString();
	}
	
	public Date getTimestamp() {
		return new Date(getUTC());
	}

	public String getLevel() {
		return logEntryElt.getChildText("level");
	}
	
	public DPLogLevel getDPLogLevel() {
		return DPLogLevel.fromString(getLevel());
	}
	
	public String getAbbreviatedLevel() {
		return getDPLogLevel().getAbbreviatedString();
	}
	
	public boolean isError() {
		return getDPLogLevel().isError();
	}
	
	public String getLogString() {
		return format();
	}
	

	@Override
	public String toString() {
		return getLogString();
	}
	

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        JsonObject dpJson = new JsonObject();
        json.add("dp", dpJson);
        json.addProperty("message", StringUtils.strip(getMessage()));

        String messageId = logEntryElt.getChildText("code");
        JsonGsonUtils.addPropertyIfNotBlank(json, "message_id",  messageId);
        String timestamp = JsonGsonUtils.dateToIsoStr(getTimestamp());
        json.addProperty("@timestamp", timestamp);
        json.addProperty("timestamp", timestamp);
        json.addProperty("level", getLevel());
        JsonGsonUtils.addPropertyIfNotBlank(json, "category", getCategory());

        addTransToJson(json);
        JsonGsonUtils.addPropertyIfNotBlank(json, "tran_type", logEntryElt.getChildText("transaction-type"));
        JsonGsonUtils.addPropertyIfNotBlank(json, "client_host", logEntryElt.getChildText("client"));

        addDomain(dpJson);
        addClassObject(dpJson);
        return json;
    }
    
    private void addTransToJson(JsonObject json) {
		// These copy the raw element text rather than the parsed tid, so a blank gtid is simply
		// left out.
		JsonGsonUtils.addPropertyIfNotBlankGuessType(json, TRAN_ID_FIELD,  logEntryElt.getChildText("transaction"));
		JsonGsonUtils.addPropertyIfNotBlankGuessType(json, GLOBAL_TRAN_ID_FIELD,  logEntryElt.getChildText("gtid"));
    }
    
    private void addDomain(JsonObject json) {
    	String domain = getDomain();
    	// A blank domain is written as "default", which matches the converter's fallback.
    	if (StringUtils.isBlank(domain)) {
    		domain = "default";
    	}
    	json.addProperty("domain", domain);
    }
    
    private void addClassObject(JsonObject json) {
        JsonGsonUtils.addPropertyIfNotBlank(json, "class", getDPClass());
        JsonGsonUtils.addPropertyIfNotBlank(json, "object", getObject());
    }
	
	/**
	 * Field initializers run before the constructor body, so the setFormat call in the constructor
	 * overrides this default.
	 */
	private String format = DEFAULT_LOG_FORMAT;
	
	public void setFormat(String format) {
		this.format = format;
	}
	
	private String format() {
	    String domainDisplay = "";
	    // {5} becomes "orders|" when the domain is orders and an empty string when there is none,
	    // so the default pattern never shows an empty field between bars.
	    if (StringUtils.isNotBlank(getDomain())) {
	        domainDisplay = getDomain() + "|";
	    }
		return MessageFormat.format(format, getMessage(), getTimestamp(), getAbbreviatedLevel(), 
		    getFormattedObject(), tid, domainDisplay, getCategory());
	}
	
	/**
	 * Compares utc values numerically; entries with equal times compare as 0.
	 */
	public static class TimestampComparator implements Comparator<LogEntry> {
		@Override
		public int compare( LogEntry entry1, LogEntry entry2) {
			if (entry1.getUTC() < entry2.getUTC()) {
				return -1;
			} else if (entry1.getUTC() == entry2.getUTC()) {
				return 0;
			} else {
				return 1;
			}
		}		
	}
	
	
}
