package com.melvetia.dpbuddy.status;

import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.log.LogEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Element;

/**
 * Represents a DataPower configured object with it's operational and configuration status.
 */
public class ObjectStatus extends DPObject {
    /**
     * Any of these may be null when the status element lacks the child, because getChildText
     * returns null for a missing child.
     */
    private String opState;
    private String configState;
    private String adminState;
    private String errorCode;
    /**
     * Not part of equals or hashCode.
     */
    private List<LogEntry> logEntries = new ArrayList<LogEntry>();

    /**
     * Constructor that takes the class name and the object name.
     * @param clazz The class name
     * @param name The name
     */
    public ObjectStatus(String clazz, String name) {
    	super(clazz, name);
    }

    /**
     * Copy constructor.
     * @param filter The filter
     */
    public ObjectStatus(DPObject filter) {
    	super(filter);
    }

    /**
     * Constructs the object from the status from a StatusProvider XML element from
     * a SOMA call.
     * @param statusElement The StatusProvider JDOM {@link Element}
     */
    public ObjectStatus(Element statusElement) {
    	// Class and name come from the element's Class and Name children.
    	super (statusElement.getChildText("Class"), statusElement.getChildText("Name"));
    	this.opState = statusElement.getChildText("OpState");
    	this.configState = statusElement.getChildText("ConfigState");
    	this.adminState = statusElement.getChildText("AdminState");
    	this.errorCode = statusElement.getChildText("ErrorCode");
    }

	/**
     * @see #opState
     * @return the opState
     */
    public String getOpState() {
		return opState;
	}
	/**
	 * @see #adminState
	 * @return the adminState
	 */
	public String getAdminState() {
		return adminState;
	}

    /**
     * Return true if the operational state is up.
     * @return True if the operational state is up.
     */
	public boolean isUp() {
		// The comparison is case-insensitive, and a null op state gives false.
		return OperationalState.UP.getOpStateString().equalsIgnoreCase(this.opState);
	}
	/**
	 * Return true if the operational state matches the param passed in.
	 * @param stateToCheck The state to check against
	 * @return True if the operational state matches the param passed in. ie. isInState(UP)
	 */
	public boolean isInState(OperationalState stateToCheck){
		// Unlike isUp, this comparison is case-sensitive: an op state of "UP" does not match UP.
		return stateToCheck.getOpStateString().equals(this.opState);
	}
	
	public boolean isEnabled() {
		// A null or unrecognized admin state counts as not enabled.
		return "enabled".equalsIgnoreCase(this.adminState);
	}
	public String toStatusString() {
		// Produces the class/object string followed by "--" and the op state, for example
		// "...--up".
		String s = super.toClassObjectStr();
		s += "--" + this.getOpState();
		return s;
	}
	
	/**
	 * @see #configState
	 * @return the configState
	 */
	public String getConfigState() {
		return configState;
	}

	/**
	 * @see #errorCode
	 * @return the errorCode
	 */
	public String getErrorCode() {
		return errorCode;
	}
	
	/**
	 * True if an object has been deleted.  False here does not
	 * indicate that the object is saved but just that it isn't deleted.
	 * @return True if an object has been deleted
	 */
	public boolean isDeleted() {
		return "deleted".equalsIgnoreCase(configState);
	}

	/**
	 * True if an object has been saved.  False here does not
	 * indicate that the object is deleted but just that it isn't saved.
	 * @return True if an object has been saved.
	 */
	public boolean isSaved() {
		return "saved".equalsIgnoreCase(configState);
	}

	/**
    * Returns true when the error code reports that the object has not processed any configuration.
    * @return True when the error code reports that the object has not processed any configuration.
    */
    public boolean isHasNotProcessedAnyConfiguration() {
    	// A null error code gives false.
    	return StringUtils.containsIgnoreCase(this.errorCode, "has not processed any configuration");
    }
    
    

	/**
	 * @see #logEntries
	 * @return the logEntries
	 */
	public List<LogEntry> getLogEntries() {
		// Returns the held list itself; changes to it affect this object.
		return logEntries;
	}

	/**
	 * @param logEntries the logEntries to set
	 */
	public void setLogEntries(List<LogEntry> logEntries) {
		// Stores the given list reference as is.
		this.logEntries = logEntries;
	}

	/**
	 * Return true if the class, name, operational state and configuration state match
	 * @param obj The object to compare to
	 * @return True if the class, name, operational state and configuration state match
	 */
    @Override
    public boolean equals(Object obj) {
    	if (this == obj) { return true; }
    	if (!(obj instanceof ObjectStatus)) { return false; }

    	ObjectStatus otherDPObject = (ObjectStatus) obj;

    	// Admin state and error code are ignored, so statuses that differ only in those values
    	// collapse into one entry in a HashSet.
    	return super.equals(otherDPObject) && Objects.equals(this.opState, otherDPObject.opState)
    			&& Objects.equals(this.configState, otherDPObject.configState);
    }

	/**
	 * Generates a hashcode from the class, name, operational state and configuration state.
	 */
	@Override
	public int hashCode() {
		int hash = 1;
		// The same fields as equals (the inherited ones plus op and config state), keeping
		// hashCode consistent with equals.
		hash = hash * 31 + super.hashCode();
		hash = hash * 31 + (this.opState == null ? 0 : this.opState.hashCode());
		hash = hash * 31 + (this.configState == null ? 0 : this.configState.hashCode());
		return hash;
	}
	
	/**
	 * Convenience method to convert a group of status objects to a string
	 * @param objectStatuses statuses to output
	 * @return A comma-delimited string
	 */
	public static String objectStatusListToString(Iterable<ObjectStatus> objectStatuses) {
		StringBuilder buf = new StringBuilder();
		for(ObjectStatus objectStatus : objectStatuses) {
			// The separator goes only between entries; an empty input gives "".
			if(buf.length() > 0) { buf.append(", "); }
			buf.append(objectStatus.toStatusString());
		}
		return buf.toString();
	}
	
}
