/*
 * Checks XML management requests against the XSD, which is located at run time. Both public entry
 * points turn their input into a javax.xml Source and pass it to the private validate. That method
 * compiles a fresh Schema from locateDPSchema on every call and wraps SAX or I/O errors in
 * DPBuddyException. The schema is looked up first in the dp.schema system property, then the
 * DP_SCHEMA environment variable, then the classpath resource dpschemas/xml-mgmt-ops.xsd.
 */
package com.melvetia.dpbuddy.client;

import com.melvetia.dpbuddy.DPBuddyException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.DOMOutputter;
import org.xml.sax.SAXException;

/**
 * Validates a DataPower request against the DataPower XML management interface schema.
 * 
 */
public class DPSchemaValidator {
    private static final Log logger = LogFactory.getLog(DPSchemaValidator.class);

    /**
     * DP_SCHEMA_PROP and DP_SCHEMA_VAR may name either the XSD itself or the directory holding
     * DP_SCHEMA_FILE_NAME.
     */
    public static final String DP_SCHEMA_VAR = "DP_SCHEMA";
    public static final String DP_SCHEMA_PROP = "dp.schema";
    public static final String DP_SCHEMA_FILE_NAME = "xml-mgmt-ops.xsd";
    public static final String DP_SCHEMA_PACKAGE = "dpschemas";

    /**
     * Validates the given XML string. Expects String to contain the entire soap:request element.
     * 
     * @param xml
     */
    public void validateString(String xml) {
        validate(new StreamSource(new StringReader(xml)));
    }

    /**
     * Validates the given JDOM element. This element must contain the entire <soap:request> element.
     * 
     * @param jdomElement
     */
    public void validate(Element jdomElement) {

        Document doc = new Document();
        // A clone is added because a JDOM element that already has a parent cannot be attached to
        // another document; the caller's request tree stays untouched.
        doc.addContent(jdomElement.clone());
        DOMOutputter outputter = new DOMOutputter();
        DOMSource source;
        try {
            // The JDOM tree is converted to W3C DOM because javax.xml.validation takes a
            // DOMSource.
            source = new DOMSource(outputter.output(doc));
        } catch (JDOMException e) {
            throw new DPBuddyException(e);
        }
        validate(source);
    }

    private void validate(Source xml) {
        long startTime = System.nanoTime();
        SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

        // The schema is located and compiled on every call, so each validation re-reads the XSD
        // and any file or property change takes effect immediately.
        Source schemaLocation = locateDPSchema();
        try {
            Schema schema = factory.newSchema(schemaLocation);
            Validator validator = schema.newValidator();
            validator.validate(xml);
        } catch (SAXException | IOException e) {
            throw new DPBuddyException(e);
        }
        long elapsedTime = System.nanoTime() - startTime;
        // Nanoseconds divided twice by 1000 give whole milliseconds, e.g. 2,700,000 ns logs as 2
        // ms.
        logger.debug("Validated file in " + elapsedTime / 1000 / 1000 + " ms");
    }

    public Source locateDPSchema() {
        String schemaPath = System.getProperty(DP_SCHEMA_PROP);
        // The system property wins over the environment variable, and either one replaces the
        // classpath lookup entirely.
        if (schemaPath == null) {
            schemaPath = System.getenv(DP_SCHEMA_VAR);
        }

        Source schemaSource;
        if (schemaPath == null) {
            String schemaClassPathLocation = DP_SCHEMA_PACKAGE + "/" + DP_SCHEMA_FILE_NAME;
            // The resource is resolved through the class loader, so the relative path carries no
            // leading slash.
            URL schemaURL = getClass().getClassLoader().getResource(schemaClassPathLocation);
            if (schemaURL == null) {
                throw new DPBuddyException(
                        "DataPower schema file was not found on the classpath at '%s'. You may have to define the property '%s' to point to the schema location",
                        schemaClassPathLocation, DP_SCHEMA_PROP);
            }
            logger.debug("Using DataPower schema located at " + schemaURL);
            schemaSource = new StreamSource(schemaURL.toString());
        } else {
            // Schema path specified
            File schemaFile = new File(schemaPath);
            // If the user simply specified the directory where xml management schema is located,
            // then use the name of the schema to compute the full path
            if (schemaFile.isDirectory()) {
                // For example, a value of /opt/schemas that names a directory becomes
                // /opt/schemas/xml-mgmt-ops.xsd.
                schemaFile = new File(schemaFile, DP_SCHEMA_FILE_NAME);
            }
            // The existence check runs after directory expansion, so the error reports the full
            // expanded path.
            if (!schemaFile.exists()) {
                throw new DPBuddyException(
                        "DataPower schema file was not found at '%s'",
                        schemaFile.getAbsolutePath());
            }
            logger.debug("Using DataPower schema located at " + schemaFile.getAbsolutePath());
            schemaSource = new StreamSource(schemaFile);
        }
        return schemaSource;

    }
}
