/*
 * Builds a management request as a JDOM document whose root is a namespaced "request" element, and
 * turns it into a SOAP-wrapped input stream for sending. Callers add operation elements under the
 * root with addRequestChild, or replace the whole document with setDocument. getInputStream
 * serializes the document in one piece, or, when an element mapper is set, splits it into streams
 * through ExternalContentXmlChunker and chains them between the envelope start and end strings.
 * getDisplayName derives a label from the first operation element.
 */
package com.melvetia.dpbuddy;

import com.melvetia.dpbuddy.xmlutil.JDomUtils;
import com.melvetia.dpbuddy.xmlutil.SoapUtils;
import com.melvetia.dpbuddy.xmlutil.streaming.CombiningInputStream;
import com.melvetia.dpbuddy.xmlutil.streaming.ElementMapper;
import com.melvetia.dpbuddy.xmlutil.streaming.ExternalContentXmlChunker;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.jdom2.Document;
import org.jdom2.Element;

public class BaseRequest implements DPRequest {
   
   private Document doc = new Document();
   private Element requestElement = new Element("request", "http://www.datapower.com/schemas/management");
   private ElementMapper<InputStream> streamElementMapper;
   
   
   public BaseRequest() {
      doc.setRootElement(requestElement);
   }

   public BaseRequest(String childElementName) {
      this();
      addRequestChild(childElementName);
   }
   
   public void setDocument(Document doc) {
      this.doc = doc; 
      // The root is taken from the new document so getRequestElement and the child helpers act on
      // it; the given document must have a root element.
      requestElement = doc.getRootElement();
   }

   /* (non-Javadoc)
    * @see com.melvetia.dpbuddy.DPRequest#toString()
    */
   @Override
   public String toString() {
      return JDomUtils.docToString(doc);
   }

   public void setStreamElementMapper(ElementMapper<InputStream> streamElementMapper) {
      this.streamElementMapper = streamElementMapper;
   }
   
   /* (non-Javadoc)
    * @see com.melvetia.dpbuddy.DPRequest#getInputStream()
    */
   @Override
   public InputStream getInputStream() {
      InputStream is;
      // The chunker's returned list is extended in place at both ends, so it must be modifiable;
      // the envelope strings are encoded with the platform default charset.
      if (streamElementMapper != null) {
         List<InputStream> streams = ExternalContentXmlChunker.chunk(this.doc, streamElementMapper);
         
         // Add SOAP wrapper
         streams.add(0, IOUtils.toInputStream(
               "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><env:Body>",
               Charset.defaultCharset()));
         streams.add(IOUtils.toInputStream("</env:Body></env:Envelope>", Charset.defaultCharset()));
         
         is = new CombiningInputStream(streams); 
      } 
      else {
         is = new ByteArrayInputStream(SoapUtils.serializeToBytesWithSoap(getDocument()));
      }
      return is;
   }
   /* (non-Javadoc)
    * @see com.melvetia.dpbuddy.DPRequest#getRequestElement()
    */
   @Override
   public Element getRequestElement() {
      return requestElement;
   }

   /**
    * Appends after existing children, so the first child added is the one getDisplayName reports.
    */
   public Element addRequestChild(String eltName) {
      Element requestChild = new Element(eltName, "http://www.datapower.com/schemas/management");
      getRequestElement().addContent(requestChild);
      return requestChild;
   }

   /**
    * Looks the child up by name in DPConst.DP_JDOM_NS and fails with IllegalStateException instead
    * of returning null.
    */
   public Element getRequestChild(String eltName) {
      Element childElt = getRequestElement().getChild(eltName, DPConst.DP_JDOM_NS);
      if (childElt == null) {
         throw new IllegalStateException(String.format("'%s' is not found among children of 'request'", eltName));
      }
      return childElt;
   }

   /* (non-Javadoc)
    * @see com.melvetia.dpbuddy.DPRequest#getDisplayName()
    */
   @Override
   public String getDisplayName() {
      // Returns null for a request with no operations. Example: a do-action element whose first
      // child is SaveConfig gives "do-action/SaveConfig"; any other first child gives just its
      // element name.
      String displayName = null;
      List<Element> children = requestElement.getChildren();
      if (children.size() == 0) {
         return displayName;
      }
      
      Element opElt = children.get(0);
      displayName = opElt.getName();
      if (displayName.equals("do-action")) {
         displayName += "/" + getActionName(opElt);
      }
      
      return displayName;
   }

   /**
    * @param opElement
    */
   public String getActionName(Element opElement) {
      // Only the first child is read; null when the element has none.
      String name = null;
      List<Element> children = opElement.getChildren();
      if (children.size() > 0) {
         Element actionElt = children.get(0);
         name = actionElt.getName();
      }
      return name;
   }

   /* (non-Javadoc)
    * @see com.melvetia.dpbuddy.DPRequest#getDocument()
    */
   @Override
   public Document getDocument() {
      return doc;
   }
}
