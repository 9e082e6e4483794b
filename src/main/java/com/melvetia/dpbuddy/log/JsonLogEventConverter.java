/*
 * Converts a DataPower log event, given as a string map, into a Gson JSON event, picking a parse
 * route from the keys the map holds. fromAnySource dispatches to the syslog, file-syslog or XML
 * route. Each route builds a fresh event with an empty "dp" object, takes the host and domain from
 * the input or from the file path, and merges in the fields parsed from the message. The event is
 * then enriched with environment data from the optional HOCON config. One shared instance holds
 * that config, and instance() replaces it whenever it gets a path to an existing file.
 */
package com.melvetia.dpbuddy.log;

import com.google.gson.JsonObject;
import com.melvetia.dpbuddy.event.EventUtils;
import com.melvetia.eventmodel.Event;
import com.melvetia.eventmodel.EventType;
import com.melvetia.hocon.HoconEnvironmentUtils;
import com.melvetia.util.DateUtils;
import com.melvetia.util.HoconUtils;
import com.melvetia.util.JsonGsonUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JsonLogEventConverter {
	public static final String SRC_LOG_FORMAT_FIELD = "src_log_format";
	public static final String SRC_LOG_FILE_FIELD = "src_log_file";
	
	private final Log logger = LogFactory.getLog(getClass());

	/**
	 * Eagerly created singleton: every call to instance returns this object, so a config loaded by
	 * one caller is seen by all later ones.
	 */
	private static JsonLogEventConverter instance = new JsonLogEventConverter();
	
	private DPTextLogMessageParser parser = new DPTextLogMessageParser();
	private DPXmlLogMessageParser xmlParser = new DPXmlLogMessageParser();
	
	/**
	 * Stays null until instance gets a path to an existing file; while it is null,
	 * handleDpbuddyConfFile adds nothing to events.
	 */
	private Config dpbuddyConf = null;
	
	/**
	 * Splits a syslog logsource into host alias and domain, so "dp1--orders" gives alias dp1 and
	 * domain orders.
	 */
	public static final String SYSLOG_LOGSOURCE_SEPARATOR = "--";
	
	
	private JsonLogEventConverter() {
	}
	
	/**
	 * A null path, or a path to a missing file, keeps whatever config was loaded before; a missing
	 * file only logs a warning.
	 */
	public static JsonLogEventConverter instance(String dpbuddyConfigPath) {
		if (dpbuddyConfigPath != null) {
			File dpbuddyConfigFile = new File(dpbuddyConfigPath);
			if (!dpbuddyConfigFile.exists()) {
				instance.logger.warn("Conf file " + dpbuddyConfigPath + " doesn't exist");
			} else {
				instance.dpbuddyConf = loadHocon(dpbuddyConfigFile);
			}
		}
		return instance;
	}
	
	private static Config loadHocon(File confFile) {
		Config conf = ConfigFactory.parseFileAnySyntax(confFile);
	    // Substitutions are resolved before any lookup by host, so environment values that refer
	    // to other settings are already filled in.
	    conf = conf.resolve();
	    return conf;
	}

	public JsonObject fromAnySource(Map<String, String> sourceEvent) {
		return fromAnySource(sourceEvent, false);
	}
	
	/**
	 * Keys are checked in a fixed order: logsource beats path, and path beats host. A map with a
	 * host but a message that is not XML ends in the exception. inferHost only affects the path
	 * route.
	 */
	public JsonObject fromAnySource(Map<String, String> sourceEvent, boolean inferHost) {
		JsonObject resultingEvent = null;
		if (sourceEvent.containsKey("logsource")) {
			resultingEvent = fromSyslog(sourceEvent);
		} else if (sourceEvent.containsKey("path")) {
			resultingEvent = fromFileSyslog(sourceEvent, inferHost);
		} else if (sourceEvent.containsKey("host") && isMessageXml(sourceEvent.get("message"))) {
			resultingEvent = fromXml(sourceEvent);
		} else {
			throw new IllegalStateException("Unable to deterine the format of the input event. It must contain logsource or host or path fields");
		}
		return resultingEvent;
	}
	private boolean isMessageXml(String message) {
		// A message counts as XML only if its first characters are the XML declaration, so leading
		// whitespace makes it count as not XML.
		return StringUtils.isNotBlank(message) && message.startsWith("<?xml");
	}

	public JsonObject fromSyslog(Map<String, String> syslogEvent) {
		Event event = createDpEvent();
		copyHostFieldsFromInput(event, syslogEvent);
		setFormatToSyslog(event);
		String message = syslogEvent.get("message");
		if (StringUtils.isNotBlank(message)) {
			JsonObject messageJson = parser.parse(message);
			JsonGsonUtils.mergeJson(messageJson, event.json());
		}
		String logsource = syslogEvent.get("logsource");
		// The logsource domain is set after the parsed message fields are merged, and the
		// "default" domain is added only if none has been set by then.
		handleSyslogLogSource(event, logsource);
		setDefaulDomainIfNotSet(event.json());
		// The environment lookup runs last because it depends on the final host value.
		handleDpbuddyConfFile(event);
		return event.json();
	}

	private void handleSyslogLogSource(Event event, String logsource) {
		if (StringUtils.isNotBlank(logsource)) {
			// "dp1" yields only a host alias; for "dp1--orders--x" only the first two tokens are
			// used.
			String[] logsourceTokens = StringUtils.splitByWholeSeparator(logsource, SYSLOG_LOGSOURCE_SEPARATOR);
			if (logsourceTokens.length > 0) {
				JsonGsonUtils.addToArray(event.json(), "host_aliases", logsourceTokens[0]);
			}
			if (logsourceTokens.length > 1) {
				EventUtils.setDomain(event.json(), logsourceTokens[1]);
			}
		}
	}

	private void setDefaulDomainIfNotSet(JsonObject eventJson) {
		if (!EventUtils.containsDomain(eventJson)) {
			EventUtils.setDomain(eventJson, "default");
		}
	}

	/**
	 * If there is no config, no host or no environment matching the host, the event is left
	 * unchanged.
	 */
	private void handleDpbuddyConfFile(Event event) {
		if (dpbuddyConf != null) {
			String host = event.host();
			if (host != null) {
				HoconUtils.ConfObjWithKey envInfo = HoconEnvironmentUtils.findEnvironmentByHost(dpbuddyConf, host);
				if (envInfo != null) {
					addEnvInfoToEvent(envInfo, event);
				}
			}
		}
	}

	private void addEnvInfoToEvent(HoconUtils.ConfObjWithKey envInfo, Event event) {
		event.setEnvironment(envFromEnvInfo(envInfo));
		ConfigValue analyticsInfo = envInfo.confObj().get("analyticsInfo");
		// Only an object-valued analyticsInfo has its string values copied into the event; any
		// other value type is ignored.
		if (analyticsInfo != null && analyticsInfo.valueType() == ConfigValueType.OBJECT) {
			HoconUtils.addStringValuesToJson((ConfigObject)analyticsInfo, event.json());
		}
	}

	private String envFromEnvInfo(HoconUtils.ConfObjWithKey envInfo) {
		// An explicit "environment" value wins; otherwise the key under which the environment
		// object was found is used.
		String envName = HoconUtils.get(envInfo.confObj(), "environment");
		if (envName == null) {
			envName = envInfo.key();
		}
		return envName;
	}

	public JsonObject fromFileSyslog(Map<String, String> syslogEvent, boolean inferHostFromPath) {
		Event event = createDpEvent();
		setFormatToSyslog(event);
		String path = syslogEvent.get("path");
		if (path != null) {
			// normalize collapses "." and ".." segments, and both path fields store the normalized
			// form.
			String normalizedPath = FilenameUtils.normalize(path);
			event.json().addProperty("path", normalizedPath);
			event.json().addProperty(SRC_LOG_FILE_FIELD, normalizedPath);
			if (inferHostFromPath) {
				populateHostDomainFromPath(event, normalizedPath);
			}
		}
		String message = syslogEvent.get("message");
		// The first space-delimited token is taken as the timestamp, and only the rest of the
		// message goes to the text parser.
		message = extractAndSetDate(message, event);
		if (StringUtils.isNotBlank(message)) {
			JsonObject messageJson = parser.parse(message);
			JsonGsonUtils.mergeJson(messageJson, event.json());
		}
		setDefaulDomainIfNotSet(event.json());
		handleDpbuddyConfFile(event);
		return event.json();
	}
	
	private void setFormatToSyslog(Event event) {
		event.json().addProperty(SRC_LOG_FORMAT_FIELD, "syslog");
	}

	/**
	 * For "/logs/dp1/orders/app.log" this gives domain orders and host dp1. For
	 * "/logs/dp1/default.log" it gives host dp1 and no domain, so fromFileSyslog later fills in
	 * "default". The path's domain is used only if the event has none yet.
	 */
	private void populateHostDomainFromPath(Event event, String path) {
		String host = null;
		String domain = null;
		File logFile = new File(path);
		File parent = logFile.getParentFile();
		if (parent != null) {
			if (StringUtils.startsWithIgnoreCase(logFile.getName(), "default")) {
				host = parent.getName();
			} else {
				domain =parent.getName();
				File parentParent = parent.getParentFile();
				if (parentParent != null) {
					host = parentParent.getName();
				}
			}
		}
		if (host != null) {
			event.setHost(host);
		}
		if (domain != null && !EventUtils.containsDomain(event.json())) {
			EventUtils.setDomain(event.json(), domain);
		}
	}
	
	/**
	 * "<stamp> rest" returns "rest", and the timestamp is set if the stamp parses. With no space
	 * the whole message is returned and no timestamp is set, and a null message returns null. If
	 * the stamp does not parse, it is still removed from the message and a warning is logged.
	 */
	private String extractAndSetDate(String message, Event event) {
		String restOfMessage = message;
		String[] dateAndTheRestOfMessage = StringUtils.splitByWholeSeparator(message, " ", 2);
		if (dateAndTheRestOfMessage != null && dateAndTheRestOfMessage.length == 2) {
			String dateStr = dateAndTheRestOfMessage[0];
			restOfMessage = dateAndTheRestOfMessage[1];
			Date timestamp = DateUtils.parseZuluDateTime(dateStr);
			if (timestamp != null) {
				event.setTimestamp(timestamp);
			} else { // unsupported date format, only log a warning
				String file = event.get("path");
				String msg = "Unable to parse date field from value: '" + dateStr + "'";
				if (file != null) {
					msg += " File: " + file;
				}
				msg += ", full text:\n" + message;
				logger.warn(msg);
			}
		}
		return restOfMessage;
	}

	/**
	 * Unlike the syslog routes, this route adds no "default" domain when the XML has none.
	 */
	public JsonObject fromXml(Map<String, String> inputEvent) {
		Event event = createDpEvent();
		copyHostFieldsFromInput(event, inputEvent);
		event.json().addProperty(SRC_LOG_FORMAT_FIELD, "xml");
		String message = inputEvent.get("message");
		if (StringUtils.isNotBlank(message)) {
			JsonObject messageJson = xmlParser.parse(message);
			JsonGsonUtils.mergeJson(messageJson, event.json());
		}
		handleDpbuddyConfFile(event);
		return event.json();
	}

	/**
	 * All three routes start from this shape: event type "dp.log" plus an empty "dp" object that
	 * later steps fill.
	 */
	private Event createDpEvent() {
		Event event = new Event("DataPower", EventType.LOG_ENTRY);
		event.setType("dp.log");
		JsonObject dpJson = new JsonObject();
		event.json().add("dp", dpJson);
		return event;
	}
	
	private void copyHostFieldsFromInput(Event event, Map<String, String> lsEvent) {
		setHost(event, lsEvent);
	}

	private void setHost(Event event, Map<String, String> lsEvent) {
		// A blank or missing host is ignored, and the event keeps whatever host it already had.
		String host = lsEvent.get("host");
		if (StringUtils.isNotBlank(host)) {
			event.setHost(host);
		}
	}

}
