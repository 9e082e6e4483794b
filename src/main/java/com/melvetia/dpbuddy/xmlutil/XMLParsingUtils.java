/*
 * Turns XML from byte streams, strings, files, zip entries, StAX readers and DOM fragments into
 * JDOM documents, and writes documents back to files in the indented format from JDomUtils. Each
 * parse call builds its own SAXBuilder, StAXStreamBuilder or DOMBuilder. The only state the
 * methods share is the Woodstox factory, which is configured once when the class loads. Each
 * checked parsing or I/O failure is rethrown as DPBuddyException, with the cause attached and its
 * message added to the text.
 */
package com.melvetia.dpbuddy.xmlutil;

import com.ctc.wstx.stax.WstxInputFactory;
import com.melvetia.dpbuddy.DPBuddyException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.stax2.XMLStreamReader2;
import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.DOMBuilder;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.StAXStreamBuilder;
import org.jdom2.output.XMLOutputter;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * Parsing XML into JDOM documents and saving them
 */
public class XMLParsingUtils {
	private static Log logger = LogFactory.getLog(XMLParsingUtils.class);

	/**
	 * One factory serves all callers, and the static block below sets it up before any reader can
	 * be created.
	 */
	private static final WstxInputFactory STAX_FACTORY = new WstxInputFactory();
	static {
		// Text split by CDATA sections or character references still comes as one event, so
		// FileSavingStreamParser sees a file's Base64 text in a single getText call.
		STAX_FACTORY.setProperty(XMLInputFactory.IS_COALESCING, true);
	}

	/**
	 * Returns a Woodstox reader, as FileSavingStreamParser (a StreamReader2Delegate) requires.
	 */
	public static XMLStreamReader2 getDefaultStreamReader(InputStream is) {
		try {
			// The cast holds because Woodstox factories create Woodstox readers, and those
			// implement XMLStreamReader2.
			return (XMLStreamReader2) STAX_FACTORY.createXMLStreamReader(is);
		} catch (XMLStreamException e) {
			// The cause is passed as the Throwable so that its stack trace is kept, and its
			// message fills the single %s.
			throw new DPBuddyException("Unable to read XML: %s", e, e.getMessage());
		}
	}

	public static Document parseUsingStax(XMLStreamReader reader) {
		try {
			return new StAXStreamBuilder().build(reader);
		} catch (JDOMException e) {
			throw new DPBuddyException("Unable to parse XML: %s", e, e.getMessage());
		}
	}

	public static Document parse(InputStream is) {
		try {
			return new SAXBuilder().build(is);
		} catch (JDOMException | IOException e) {
			throw new DPBuddyException("Unable to parse XML: %s", e, e.getMessage());
		}
	}

	public static Document parseString(String xml) {
		try {
			return new SAXBuilder().build(new StringReader(xml));
		} catch (JDOMException | IOException e) {
			throw new DPBuddyException("Unable to parse XML: %s", e, e.getMessage());
		}
	}

	public static Document parseFile(File file) {
		try {
			return new SAXBuilder().build(file);
		} catch (JDOMException | IOException e) {
			// The absolute path goes into the message, so a relative path the user gave can still
			// be found.
			throw new DPBuddyException("Unable to parse XML file '%s': %s", e, file.getAbsolutePath(), e.getMessage());
		}
	}

	public static Document parseFromZip(File zip, String entryName) {
		try (ZipFile zipFile = new ZipFile(zip)) {
			ZipEntry entry = zipFile.getEntry(entryName);
			// The exception thrown here is not one of the types caught below, so it reaches the
			// caller unchanged, and the zip file is still closed by the outer try.
			if (entry == null) {
				throw new DPBuddyException("File '%s' does not contain '%s'", zip.getAbsolutePath(), entryName);
			}
			// The nested try closes the entry stream before the outer try closes the zip file.
			try (InputStream is = zipFile.getInputStream(entry)) {
				return new SAXBuilder().build(is);
			}
		} catch (JDOMException | IOException e) {
			throw new DPBuddyException("Unable to parse '%s' from file '%s': %s", e, entryName, zip.getAbsolutePath(),
					e.getMessage());
		}
	}

	/**
	 * The first element of the fragment becomes the root; text around it, such as whitespace, is
	 * skipped.
	 */
	public static Document parseDOM(DocumentFragment fragment) {
		// Walks only the top-level nodes, in order, and returns on the first element, so any later
		// sibling elements are ignored.
		for (Node node = fragment.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// A JDOM Document refuses a root element that already has a parent, so the built
				// element is detached first.
				return new Document(new DOMBuilder().build((org.w3c.dom.Element) node).detach());
			}
		}
		// Reached for an empty fragment, or for one that holds only text, comments or other
		// non-element nodes.
		throw new DPBuddyException("The XML fragment does not contain an element");
	}

	/**
	 * Writes indented XML, creating the parent directories if needed.
	 */
	public static void persistXML(File file, Document doc) {
		// getAbsoluteFile comes first so that a bare name such as "out.xml" still has a parent,
		// the working directory, instead of null.
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null) {
			// If the directories cannot be made, opening the stream below fails and is reported as
			// DPBuddyException.
			dir.mkdirs();
		}
		try (OutputStream os = new FileOutputStream(file)) {
			new XMLOutputter(JDomUtils.prettyFormat()).output(doc, os);
		} catch (IOException e) {
			throw new DPBuddyException("Unable to save XML to file '%s': %s", e, file.getAbsolutePath(), e.getMessage());
		}
		// Reached only after the stream has been written and closed, because every failure above
		// has thrown.
		logger.debug(String.format("Saved XML to file '%s'", file.getAbsolutePath()));
	}
}
