/*
 * Maps an element to a value; callers treat null as unmapped.
 */
package com.melvetia.dpbuddy.xmlutil.streaming;

import org.jdom2.Element;

public interface ElementMapper<T> {
	T mapElement(Element elt);
}
