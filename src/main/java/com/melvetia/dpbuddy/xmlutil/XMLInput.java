/*
 * Holds one JDOM document built from an XML string, a file, a stream, a DOM fragment or an
 * existing Document. Callers can resolve variables in place, swap the document for the result of a
 * transform container, serialize it to text or a UTF-8 stream, and take detached copies of its
 * root element. getName reports the file's absolute path when the input came from a file, and
 * otherwise a settable name.
 */
package com.melvetia.dpbuddy.xmlutil;

import com.melvetia.antutil.PropResolverForXML;
import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.inpututil.Input;
import com.melvetia.dpbuddy.xmltransform.TransformActionContainer;
import com.melvetia.propmanagement.ExpressionEvaluator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.filter.ElementFilter;
import org.jdom2.util.IteratorIterable;
import org.w3c.dom.DocumentFragment;

/**
 * Represents a source of XML
 */
public class XMLInput implements Input {
  private Document doc;
  private File file;

  public XMLInput(String xmlStr) {
    this.doc = XMLParsingUtils.parseString(xmlStr);
  }

  public XMLInput(File xmlFile) {
    // Existence is checked first so that the error names the missing path before parsing is
    // attempted.
    if (!xmlFile.exists()) {
      throw new DPBuddyException("XML file '%s' does not exist", xmlFile.getAbsolutePath());
    }
    // Only this constructor sets file; in every other case getName falls back to the name field.
    this.file = xmlFile;
    this.doc = XMLParsingUtils.parseFile(xmlFile);
  }

  public XMLInput(InputStream inputStream) {
    if (inputStream == null) {
      throw new DPBuddyException(
          "Provided input stream is null, most likely the file behind this input stream doesn't exist");
    }
    this.doc = XMLParsingUtils.parse(inputStream);
  }

  public XMLInput(DocumentFragment dom) {
    this.doc = XMLParsingUtils.parseDOM(dom);
  }

  public XMLInput(Document doc) {
    this.doc = doc;
  }

  public static XMLInput fromResource(String resource) {
    // Class.getResourceAsStream resolves a name without a leading slash relative to this class's
    // package, and a name with a leading slash from the classpath root.
    InputStream is = XMLInput.class.getResourceAsStream(resource);
    if (is == null) {
      throw new DPBuddyException(
          "Internal DPBuddy exception: resource '%s' was not found", resource);
    }
    XMLInput templateXml = new XMLInput(is);
    templateXml.setName(resource);
    return templateXml;
  }

  public Document getDocument() {
    return doc;
  }

  public void resolveVars(ExpressionEvaluator evaluator) {
    PropResolverForXML resolver = new PropResolverForXML(evaluator);
    // Resolves variables by changing the held document in place; nothing is returned.
    resolver.resolveVarsInXML(doc);
  }

  public void transform(TransformActionContainer transformActionContainer) {
    // Replaces the held document with the container's result, so a Document obtained earlier from
    // getDocument may no longer be the current one.
    this.doc = transformActionContainer.transform(doc);
  }

  @Override
  public InputStream getInputStream() {
    // Encoded as UTF-8 so the bytes match the encoding declared in the XML text.
    return new ByteArrayInputStream(JDomUtils.docToString(doc).getBytes(StandardCharsets.UTF_8));
  }

  public String getXMLAsString() {
    // Serialized again on every call, so the text includes earlier resolveVars and transform
    // changes.
    return JDomUtils.docToString(doc);
  }

  @Override
  public String toString() {
    return getXMLAsString();
  }

  /**
   * Used only when no file is set.
   */
  private String name = "n/a.xml";

  @Override
  public String getName() {
    if (this.file != null) {
      return file.getAbsolutePath();
    } else {
      return name;
    }
  }

  public void setName(String name) {
    this.name = name;
  }

  public Element getDetachedElement() {
    // The document is cloned before detaching, so this input keeps its root. The returned element
    // has no parent and can be added to another document.
    return getDocument().clone().getRootElement().detach();
  }

  /**
   * Returns one detached copy for each input, in the same order; an empty list gives an empty
   * list.
   */
  public static List<Element> asDetachedElements(List<XMLInput> xmlInputs) {
    List<Element> elts = new ArrayList<Element>();
    for (XMLInput xmlInput : xmlInputs) {
      elts.add(xmlInput.getDetachedElement());
    }
    return elts;
  }

  /**
   * Remove the antlib namespace.
   */
  public void clearAntlibNamespace() {
    JDomUtils.clearNamespace(doc.getRootElement(), "antlib");
  }

  /**
   * Remove the namespace declarations introduced on the root element and on all of its descendants
   */
  public void removeIntroducedNamespaces() {
    IteratorIterable<Element> elts = doc.getRootElement().getDescendants(new ElementFilter());
    for (Element elt : elts) {
      removeIntroducedNamespaces(elt);
    }

    // getDescendants does not include the element it is called on, so the root is handled on its
    // own after its descendants.
    removeIntroducedNamespaces(doc.getRootElement());
  }

  private void removeIntroducedNamespaces(Element elt) {
    List<Namespace> namespaces = elt.getNamespacesIntroduced();
    for (Namespace namespace : namespaces) {
      elt.removeNamespaceDeclaration(namespace);
    }
  }

}
