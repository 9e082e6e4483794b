/*
 * Wraps a JDOM document shaped as a datapower-configuration root holding one configuration element
 * whose children are the configured objects. Objects are appended through addElement and
 * addObject, while getName, setName and the element setters act on the single object under
 * configuration, located through getSingleChild. Every change is written into the wrapped
 * document, which getDocument, asXmlInput and toXmlString expose.
 */
package com.melvetia.dpbuddy.config;

import com.melvetia.dpbuddy.xmlutil.JDomUtils;
import com.melvetia.dpbuddy.xmlutil.XMLInput;

import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Represents DataPower Configuration object
 */
public class DPConfiguration {
    private Document doc;
    private Element configurationElt;
    
    /**
     * Builds the skeleton with no objects under configuration.
     */
    public DPConfiguration() {
        doc = new Document();
        Element rootElt = new Element("datapower-configuration");
        doc.setRootElement(rootElt);
        configurationElt = new Element("configuration");
        rootElt.addContent(configurationElt);
    }
    
    public DPConfiguration(XMLInput xml) {
        this(xml.getDocument());
    }
    
    /**
     * The document is kept, not copied, so edits made through this object show up in the caller's
     * document.
     */
    public DPConfiguration(Document doc) {
        this.doc = doc;
        configurationElt = JDomUtils.getRequiredChildElement(doc.getRootElement(), "configuration");
    }
    
    /**
     * Returns JDOM's live child list, so changes made to it alter the configuration itself.
     */
    public List<Element> getObjectElements() {
        @SuppressWarnings("unchecked")
        List<Element> objects = configurationElt.getChildren();
        return objects;
    }

    public void addElement(Element clazzNameElt) {
        configurationElt.addContent(clazzNameElt);
    }

    public Element getConfigurationElt() {
        return configurationElt;
    }
    
    public void addObject(DPObjectConfiguration objectConfig) {
        configurationElt.addContent(objectConfig.getObjectElt());
    }
    public void addObject(String clazz, String name) {
        addObject(new DPObjectConfiguration(clazz, name));
    }

    public String getName() {
        Element configRoot = getSingleConfigRoot();
        return JDomUtils.getRequiredAttributeValue(configRoot, "name");
    }

    public void setName(String newName) {
        Element configRoot = getSingleConfigRoot();
        configRoot.setAttribute("name", newName);
    }

    public void setElementValue(String eltName, String value) {
        Element configRoot = getSingleConfigRoot();
        Element elementToUpdate = JDomUtils.getRequiredChildElement(configRoot, eltName);
        elementToUpdate.setText(value);
    }
    
    /**
     * Updates the first child with that name when present, otherwise appends a new one at the end;
     * e.g. calling it twice with the same name leaves one element holding the second value.
     */
    public void setOrAddElement(String eltName, String value) {
        Element configRoot = getSingleConfigRoot();
        Element elementToUpdate = configRoot.getChild(eltName);
        if (elementToUpdate == null)
            addChildElement(eltName, value);
        else
            elementToUpdate.setText(value);
    }
    
    public void addChildElement(String eltName, String value) {
        Element configRoot = getSingleConfigRoot();
        // The new element is created without a namespace and attached before its text is set.
        Element elementToUpdate = new Element(eltName);
        configRoot.addContent(elementToUpdate);
        elementToUpdate.setText(value);
    }
    public void addChildElement(Element elt) {
        Element configRoot = getSingleConfigRoot();
        configRoot.addContent(elt);
    }
    /**
     * Every single-object method goes through here, so they all act on whichever object
     * getSingleChild picks from configuration.
     */
    private Element getSingleConfigRoot() {
        return JDomUtils.getSingleChild(configurationElt);
    }
    public Document getDocument() {
        return doc;
    }
    
    public XMLInput asXmlInput() {
        return new XMLInput(doc);
    }
    public String toXmlString() {
        return JDomUtils.docToString(doc);
    }

}
