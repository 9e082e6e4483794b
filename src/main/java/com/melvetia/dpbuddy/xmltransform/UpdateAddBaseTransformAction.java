/*
 * Base for transform actions that insert XML into a JDOM element. The content comes from XMLInput
 * objects added through addXMLToAdd and from XML fragments written as nested elements in the Ant
 * build file. Subclasses call addXMLToElement, which merges both sources and appends the result
 * under the given parent.
 */
package com.melvetia.dpbuddy.xmltransform;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.xmlutil.XMLInput;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.DynamicElementNS;
import org.apache.tools.ant.util.XMLFragment;
import org.jdom2.Element;

public abstract class UpdateAddBaseTransformAction extends TransformAction implements DynamicElementNS {

    private List<XMLFragment> xmlFragments = new ArrayList<XMLFragment>();

    @Override
    public Object createDynamicElement(final String uri, final String name, final String qName) {
        XMLFragment xmlFragment = new XMLFragment();
        xmlFragment.setProject(getProject());
        xmlFragments.add(xmlFragment);
        return xmlFragment.createDynamicElement(uri, name, qName);
    }
  
    
    private List<XMLInput> xmlsToAdd = new ArrayList<XMLInput>();

    private List<XMLInput> getXMLsToAdd() {
        List<XMLInput> xmls = new ArrayList<XMLInput>();
        // Explicit inputs come first, then fragments in the order they were declared.
        xmls.addAll(xmlsToAdd);
        for (XMLFragment xmlFragment : xmlFragments) {
            XMLInput xmlInput = new XMLInput(xmlFragment.getFragment());
            // Removes the antlib namespace declarations carried over from the Ant fragment
            xmlInput.clearAntlibNamespace();
            xmls.add(xmlInput);
        }
        // Fails instead of silently adding nothing.
        if (xmls.size() == 0) {
            throw new DPBuddyException("You must provide either nested XML fragment or XMLInput object");
        }
        return xmls;
    }

    public void addXMLToAdd(XMLInput xmlInput) {
        xmlsToAdd.add(xmlInput);
    }
    
    protected void addXMLToElement(Element parentElement) {
        List<Element> elts = XMLInput.asDetachedElements(getXMLsToAdd());
        parentElement.addContent(elts);
    }
}
