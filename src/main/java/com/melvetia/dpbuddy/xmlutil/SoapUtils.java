/*
 * Wraps XML payloads in a SOAP 1.1 envelope and body in three ways: moving a document's root into
 * a new JDOM envelope, joining string markup, or writing a serialized document between the header
 * and footer bytes.
 */
package com.melvetia.dpbuddy.xmlutil;

import java.io.IOException;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Manipulating XML to make it SOAP compliant
 * 
 * 
 */
public class SoapUtils {

	public static final Namespace SOAP_NAMESPACE = Namespace.getNamespace("env",
			"http://schemas.xmlsoap.org/soap/envelope/");
	public static final String SOAP_HEADER = "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><env:Body>";
	public static final String SOAP_FOOTER = "</env:Body></env:Envelope>";

	public static Document wrapInSoap(Document doc) {
		Element envelope = new Element("Envelope", SOAP_NAMESPACE);
		Element body = new Element("Body", SOAP_NAMESPACE);
		envelope.addContent(body);
		Document soapDoc = new Document(envelope);
		// Detaching moves the root out of the caller's document, which is left without a root
		// after this call.
		body.addContent(doc.detachRootElement());
		return soapDoc;
	}

	public static String wrapInSoap(String s) {
		// The newline follows the header only; nothing separates the payload from the footer.
		return SOAP_HEADER + "\n" + s + SOAP_FOOTER;
	}

	public static byte[] serializeToBytesWithSoap(Document doc) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			baos.write(SOAP_HEADER.getBytes());
			Format format = Format.getCompactFormat();
			// Omitting the declaration keeps an XML declaration from appearing inside the Body,
			// where it would make the combined bytes ill-formed.
			format.setOmitDeclaration(true);
			XMLOutputter outputter = new XMLOutputter(format);
			outputter.output(doc, baos);
			baos.write(SOAP_FOOTER.getBytes());
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
		return baos.toByteArray();
	}
}
