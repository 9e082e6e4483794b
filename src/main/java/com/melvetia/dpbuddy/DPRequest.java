package com.melvetia.dpbuddy;

import java.io.InputStream;

import org.jdom2.Document;
import org.jdom2.Element;

public interface DPRequest {
	
	public Element getRequestElement();
	
	/**
	 * Returns display text for the request.  Sub-classes should override 
	 * for more specific text.
	 */
	String getDisplayName();

	Document getDocument();

	InputStream getInputStream();
}
