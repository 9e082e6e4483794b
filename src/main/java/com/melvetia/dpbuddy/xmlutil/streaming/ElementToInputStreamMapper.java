/*
 * Supplies an input stream of content for a given JDOM element.
 */
package com.melvetia.dpbuddy.xmlutil.streaming;

import java.io.InputStream;

import org.jdom2.Element;

public interface ElementToInputStreamMapper {
	InputStream getInputStream(Element elt);
}
