/*
 * Defines a response that gives its content as a JDOM XML document.
 */
package com.melvetia.dpbuddy;

import org.jdom2.Document;

public interface DPResponse {

	public Document getXMLDocument();
	
}
