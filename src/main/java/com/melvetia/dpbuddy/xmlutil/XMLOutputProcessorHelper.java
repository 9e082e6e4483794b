/*
 * Gives JDOM output processors a way to write an element's start and end tags separately, so a
 * subclass can put its own content between them in place of the element's children.
 */
package com.melvetia.dpbuddy.xmlutil;

import java.io.IOException;
import java.io.Writer;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.support.AbstractXMLOutputProcessor;
import org.jdom2.output.support.FormatStack;
import org.jdom2.util.NamespaceStack;

/**
 * Helper for writing element open and close tags in XML output processors
 * 
 * 
 */
public class XMLOutputProcessorHelper extends AbstractXMLOutputProcessor {

	protected void printOpenTag(Writer out, FormatStack fstack, NamespaceStack nstack, Element elt)
			throws IOException {
		write(out, "<");
		write(out, elt.getQualifiedName());

		// Only namespaces newly declared on the namespace stack are written, so the caller must
		// push the element before this call and pop it afterwards.
		for (Namespace ns : nstack.addedForward()) {
			printNamespace(out, fstack, ns);
		}

		if (elt.hasAttributes()) {
			for (final Attribute attribute : elt.getAttributes()) {
				printAttribute(out, fstack, attribute);
			}
		}
		// The tag is always closed with a plain '>', never self-closed, even for an empty element.
		write(out, ">");
	}

	protected void printCloseTag(Writer out, FormatStack fstack, NamespaceStack nstack, Element elt)
			throws IOException {
		write(out, "</");
		write(out, elt.getQualifiedName());
		write(out, ">");
	}

}
