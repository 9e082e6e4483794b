/*
 * Holds one category and severity-level pair for a log target and turns it into the LogEvents XML
 * element of a target configuration; fromConfig builds the list of pairs from parsed levelInfo
 * HOCON.
 */
package com.melvetia.dpbuddy.logtarget;

import com.melvetia.util.HoconUtils;
import com.typesafe.config.Config;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.jdom2.Element;

public class LogTargetEvent {

    private String category;
    private String level;

    public LogTargetEvent(String category, String level) {
	this.category = category;
	this.level = level;
    }
    
    public LogTargetEvent(Pair<String, String> pair) {
	this(pair.getLeft(), pair.getRight());
    }

    public String category() {
	return category;
    }

    public String level() {
	return level;
    }

    //@formatter:off
    /*
	  <LogEvents>
	  <Class class="LogLabel">LOG_ALL</Class>
	  <Priority>info</Priority>
	  </LogEvents>
	  <LogEvents>
	  <Class class="LogLabel">HTTP</Class>
	  <Priority>debug</Priority>
	  </LogEvents>
	  <LogEvents>
	  <Class class="LogLabel">LDAP</Class>
	  <Priority>debug</Priority>
	  </LogEvents>
	 */
    //@formatter:on
    public Element toXmlElement() {
	// For the pair mgmt and debug, this yields LogEvents holding Class, with attribute
	// class=LogLabel and text mgmt, followed by Priority with text debug. Neither string is
	// checked.
	Element rootElt = new Element("LogEvents");
	Element classElt = new Element("Class");
	classElt.setAttribute("class", "LogLabel");
	classElt.setText(category);
	rootElt.addContent(classElt);

	Element priorityElt = new Element("Priority");
	priorityElt.setText(level);
	rootElt.addContent(priorityElt);
	return rootElt;
    }

    public static List<LogTargetEvent> fromConfig(Config config) {
	// Keeps the order of the pairs from HoconUtils. An empty config gives an empty list, which
	// both callers reject.
	List<LogTargetEvent> logTargetEvents = new ArrayList<>();
	List<Pair<String, String> > nameValues = HoconUtils.configToNameStringValueList(config);
	for (Pair<String, String> nameValue : nameValues) {
	    logTargetEvents.add(new LogTargetEvent(nameValue));
	}

	return logTargetEvents;
    }
}
