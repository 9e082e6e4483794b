/*
 * Holds an XML audit log as a JDOM document with an "events" root, loaded from a local file,
 * parsed from a string, or created empty. addEvent appends an event's XML, persist writes the
 * document back to its file, and selectEventsForDevice copies out events that match a device host
 * and, optionally, a domain.
 */
package com.melvetia.dpbuddy.audit;

import com.melvetia.dpbuddy.xmlutil.XMLInput;
import com.melvetia.dpbuddy.xmlutil.XMLParsingUtils;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Document;
import org.jdom2.Element;

public class AuditLog {
    
    private Log logger = LogFactory.getLog(getClass());
    
    private File file;
    private Document auditLogDocument;
    
    public AuditLog(File xmlFile) {
        file = xmlFile;
        if (xmlFile.exists()) {
            auditLogDocument = XMLParsingUtils.parseFile(xmlFile);
        } else {
            logger.info(String.format("Audit file '%s' doesn't exist; it will be created", xmlFile.getAbsolutePath()));
            auditLogDocument = new Document(createRoot());
        }
    }
    
    /**
     * Leaves file unset, so the content can be saved only through getXML, not persist.
     */
    public AuditLog(String auditLogXMLStr) {
        auditLogDocument = XMLParsingUtils.parseString(auditLogXMLStr);
    }
    
    public AuditLog() {
        auditLogDocument = new Document(createRoot());
    }

    public XMLInput getXML() {
        return new XMLInput(auditLogDocument);
    }

    private Element createRoot() {
        return new Element("events");
    }

    public void addEvent(AuditEvent event) {
        auditLogDocument.getRootElement().addContent(event.toXMLElement());
    }
    
    /**
     * Return a new Document containing all events for device that matches the specified url.
     * If domain is also specified, then it must match the event's domain to be included.
     * @param url
     * @param domain
     */
    public Document selectEventsForDevice(String url, String domain) {

        // Each element is parsed only to compare host and domain; a clone is added, so the source
        // document keeps its events. A null domain matches every domain.
        Document filteredDoc = new Document(createRoot());
        for (Element eventElt : auditLogDocument.getRootElement().getChildren()) {
            AuditEvent event = AuditEvent.fromXMLElement(eventElt);
            
            if (event.urlEquals(url)) {
                if (domain == null || event.domainEquals(domain)) {
                    filteredDoc.getRootElement().addContent(eventElt.clone().detach());
                }
            }
        }

        return filteredDoc;
    }

    /**
     * Needs the File constructor; the whole document is rewritten on each call.
     */
    public void persist() {
        logger.debug(String.format("Updated audit file '%s'", file.getAbsolutePath()));
        XMLParsingUtils.persistXML(file, auditLogDocument);
    }

    
}
