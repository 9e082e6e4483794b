/*
 * JDOM output processor that hides bulky or secret content when printing XML. Elements named
 * set-file or input-file, or named file under a parent named response, print with their text
 * replaced by a placeholder. Password elements with no child elements print with five asterisks.
 * All other elements go to the base class's normal printing.
 */
package com.melvetia.dpbuddy.xmlutil;

import com.melvetia.dpbuddy.encryption.PasswordUtils;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jdom2.output.support.AbstractXMLOutputProcessor;
import org.jdom2.output.support.FormatStack;
import org.jdom2.util.NamespaceStack;

/**
 * Cut password and Base64-encoded elements
 */
public class CutBase64XMLOutputProcessor extends AbstractXMLOutputProcessor {
  public static final String BASE64_ENCODED_REPLACEMENT_TEXT = "Base64-encoded text ...";

  /**
   * Prints the element, replacing the content of Base64-containing elements and of
   * password elements without child elements with placeholder text.
   *
   * @param out the <code>Writer</code> to use
   * @param fstack the <code>FormatStack</code> to use
   * @param nstack the <code>NamespaceStack</code> to use
   * @param element the <code>Element</code> to format
   * @throws IOException
   */
  @Override
  public void printElement(Writer out, FormatStack fstack, NamespaceStack nstack, Element element) throws IOException {
    // Checked before the password test, so a file element is always shown with the Base64
    // placeholder.
    if (isBase64ContainingElement(element)) {
      // The replacement is written as plain text and does not pass through the format stack, so
      // its attributes and children are not formatted the way the base class would format them.
      String eltS = elementToString(element, BASE64_ENCODED_REPLACEMENT_TEXT);
      out.write(eltS);
    } else if (!JDomUtils.hasChildElements(element)
        && PasswordUtils.isPassword(element.getName())) {
      String eltS = elementToString(element, "*****");
      out.write(eltS);
    } else {
      super.printElement(out, fstack, nstack, element);
    }
  }

  private boolean isBase64ContainingElement(Element elt) {
    String eltName = elt.getName();
    return "set-file".equals(eltName)
        || "input-file".equals(eltName)
        || (isResponseChild(elt) && "file".equals(eltName));
  }

  private boolean isResponseChild(Element elt) {
    return elt.getParentElement() != null && elt.getParentElement().getName().equals("response");
  }

  private String elementToString(Element elt, String newText) {
    StringBuilder buf = new StringBuilder("<");
    buf.append(elementNameToString(elt));

    for (Attribute attr : elt.getAttributes()) {
      // Each attribute is written as space, name, =, and the value in double quotes.
      buf.append(' ' + attr.getName() + '=');
      buf.append('"' + attr.getValue() + '"');
    }

    buf.append('>');

    if (newText == null) {
      newText = elt.getText();
    }

    // Blank text gives an empty element in the form <a></a>.
    if (StringUtils.isNotBlank(newText)) {
      buf.append(newText);
    }
    buf.append("</");
    buf.append(elementNameToString(elt));
    buf.append('>');

    return buf.toString();
  }

  /**
   * Adds the prefix when there is one. For example, prefix dp and name set-file gives
   * "dp:set-file".
   */
  private String elementNameToString(Element elt) {
    StringBuilder buf = new StringBuilder();
    if (StringUtils.isNotBlank(elt.getNamespacePrefix())) {
      buf.append(elt.getNamespacePrefix() + ":");
    }

    buf.append(elt.getName());

    return buf.toString();
  }
}
