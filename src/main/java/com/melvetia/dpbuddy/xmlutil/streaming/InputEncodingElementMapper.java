/*
 * Maps elements registered with add to base64-encoded streams of their inputs; any other element
 * maps to null and is serialized as usual.
 */
package com.melvetia.dpbuddy.xmlutil.streaming;

import com.melvetia.dpbuddy.inpututil.Input;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64InputStream;
import org.jdom2.Element;

/**
 * Maps registered elements to base64-encoded input streams of their inputs.
 */
public class InputEncodingElementMapper implements ElementMapper<InputStream> {

	private Map<Element, Input> eltToContentMap = new HashMap<Element, Input>();

	public void add(Element elt, Input input) {
		eltToContentMap.put(elt, input);
	}

	@Override
	public InputStream mapElement(Element elt) {
		Input input = eltToContentMap.get(elt);
		if (input != null) {
			// Passing true encodes, and a line length of -1 turns off line breaks, so the base64
			// text is one unbroken run.
			Base64InputStream base64is = new Base64InputStream(input.getInputStream(), true, -1, null);
			return base64is;
		} else {
			return null;
		}
	}
}
