/*
 * Wraps a DataPower status response document and reads the children of its dp:status element, one
 * child per reported object. The constructor runs the base-class lookup of dp:status as
 * validation. Every accessor then goes through getStatusElements, which rejects more than one
 * dp:status. Records can be read as raw elements, name-to-text maps, lookups by an identifying
 * child value, comma-joined text, or JSON objects with guessed value types.
 */
package com.melvetia.dpbuddy.status;

import com.google.gson.JsonObject;
import com.melvetia.dpbuddy.BaseResponse;
import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.util.JsonGsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Represents a status DataPower response.
 */
public class StatusResponse extends BaseResponse {
	private String requestClass;

	/**
	 * Renders one value as name and text, e.g. "Name: eth0".
	 */
	public static final String STATUS_ATTR_FORMAT = "%s: %s";
	
	private StatusResponse(Document doc) {
		super(doc);
	}
	public StatusResponse(String clazz, Document doc) {
		this(doc);
		this.requestClass = clazz;
		validate();
	}
	
	public String getStatusClass() {
		return requestClass;
	}
	private void validate() {
		getRequiredResponseElements("dp:status");
	}
	/**
	 * Collects the trimmed text of every child named statusEltName across all records, in document
	 * order; e.g. two records with a Name child give two values.
	 */
	public List<String> getStatusValues (String statusEltName) {
		List<String> statusValues = new ArrayList<String>();
		List<Element> statusElts = getStatusElements();
		for (Element statusElt : statusElts) {
			List<Element> statusChildren = statusElt.getChildren(statusEltName);
			for (Element statusChildElt : statusChildren) {
				statusValues.add(statusChildElt.getTextTrim());
			}
		}
		return statusValues;
	}
	/**
	 * For responses that should describe a single object; no records gives an empty map, and more
	 * than one record throws.
	 */
	public Map<String,String> getSingleStatusValueMap() {
		List<Element> statusElts = getStatusElements();
		if (statusElts.size() > 1) {
			throw new IllegalStateException("Found multiple status elements, expected only one");
		}
		if (statusElts.isEmpty()) {
			return new HashMap<String,String>();
		}
		Element statusElt = statusElts.get(0);
		return statusElementToMap(statusElt);
	}
	public List<Element> getStatusElements() {
		List<Element> statusElements = new ArrayList<Element>();
		List<Element> statusRoots = getRequiredResponseElements("dp:status");
		if (statusRoots.size() > 1) {
			throw new DPBuddyException("Encountered multiple 'status' elements");
		} 
		// No dp:status root gives an empty list, so callers simply iterate nothing.
		if (statusRoots.size() == 0) {
		    return statusElements;
        }
		Element statusRoot = statusRoots.get(0);
		return statusRoot.getChildren();
	}
	/**
	 * Returns the untrimmed text of valueElementName in the matching record, or null when that
	 * record lacks the child; throws when no record matches.
	 */
	public String getStatusValue (String identifyingElementName, 
			String identifyingValue, String valueElementName) {
		Element elt = getRequiredStatusWhereElement(identifyingElementName, identifyingValue);
		Element valueElement = elt.getChild(valueElementName);
		if (valueElement != null) {
			return valueElement.getText();
		}
		return null;
	}
	public Element getRequiredStatusWhereElement (String elementName, String elementVal) {
		Element elt = getStatusWhereElement(elementName, elementVal);
		if (elt == null) {
			throw new DPBuddyException("Status for %s=%s was not found", elementName, elementVal);
		}
		return elt;
	}
	public Element getStatusWhereElement (String elementName, String elementVal) {
		List<Element> statusElts = getStatusElements();
		for (Element statusElt : statusElts) {
			Element identifyingElement = statusElt.getChild(elementName);
			// Compares trimmed text without regard to case, and the first matching record wins.
			if (identifyingElement != null && identifyingElement.getText() != null && 
					identifyingElement.getTextTrim().equalsIgnoreCase(elementVal)) {
				return statusElt;
			}
		}
		return null;
	}
	/**
	 * One line per record, each ending in a newline; a record whose values are all blank gives an
	 * empty line, and no records give "".
	 */
	public String toStatusString() {
		List<Element> statusElts = getStatusElements();
		StringBuilder buf = new StringBuilder();
		for (Element statusElt : statusElts) {
			buf.append(statusElementToString(statusElt));
			buf.append("\n");
		}
		return buf.toString();
	}
	public List<JsonObject> toJson() {
		List<JsonObject> jsonArr = new ArrayList<>();
		List<Element> statusElts = getStatusElements();
		for (Element statusElt : statusElts) {
			JsonObject statusEltJson = statusElementToJson(statusElt);
			jsonArr.add(statusEltJson);
		}
		return jsonArr;
	}
	private JsonObject statusElementToJson (Element statusElt) {
		JsonObject jsonObj = new JsonObject();
		for (Element statusChildElt : statusElt.getChildren()) {
			JsonGsonUtils.addPropertyGuessType(jsonObj, statusChildElt.getName(), statusChildElt.getTextTrim());
		}
		return jsonObj;
	}
	/**
	 * A later child with the same name overwrites the earlier one in the map.
	 */
	public static Map<String,String> statusElementToMap (Element statusElt) {
		Map<String,String> statusValMap = new HashMap<String,String>();
		for (Element statusChildElt : statusElt.getChildren()) {
			statusValMap.put(statusChildElt.getName(), statusChildElt.getTextTrim());
		}
		return statusValMap;
	}
	public static String statusElementToString (Element statusElt) {
		StringBuilder lineBuf = new StringBuilder();
		for (Element statusChildElt : statusElt.getChildren()) {
			String statusValue = statusChildElt.getTextTrim();
			// Blank values are skipped; e.g. Name=eth0, Speed=(blank), Status=up gives "Name:
			// eth0, Status: up".
			if (StringUtils.isNotBlank(statusValue)) {
				if (lineBuf.length() > 0) {
					lineBuf.append(", ");
				}
				lineBuf.append(String.format(STATUS_ATTR_FORMAT, statusChildElt.getName(), statusValue));
			}
		}
		return lineBuf.toString();
	}
}
