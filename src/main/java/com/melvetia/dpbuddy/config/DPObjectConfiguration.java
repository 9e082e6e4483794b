package com.melvetia.dpbuddy.config;

import org.jdom2.Element;

/**
 * Represents a configuration of a single DP object.
 */
public class DPObjectConfiguration {

	private Element objectElt;
	
	/**
	 * Create a new object configuration with a an element. This will create the element for
	 * the object configuration, and add 'name' attribute with provided value.
	 * 
	 * @param clazz Class/type of the DP object (e.g. DMZone, SLMAction). This will be the name of
	 *   the element.
	 * @param name Name of the object.
	 */
	public DPObjectConfiguration(String clazz, String name) {
		// The element is created with no namespace, and 'clazz' becomes its element name.
		objectElt = new Element(clazz);
		objectElt.setAttribute("name", name);

	}
	
	public void setComments(String comments) {
		// Each call appends another UserSummary element and does not replace an earlier one.
		Element userSummaryElt = createElt("UserSummary", comments);
		objectElt.addContent(userSummaryElt);
	}
	
	private Element createElt(String name, String value) {
		Element elt = new Element(name);
		elt.setText(value);
		return elt;
	}
	
	public Element getObjectElt() {
		return objectElt;
	}
}
