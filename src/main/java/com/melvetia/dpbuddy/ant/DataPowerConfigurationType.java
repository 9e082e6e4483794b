/*
 * Gathers arbitrary nested XML written inside an Ant 'configuration' element and builds one
 * DataPower configuration document from it. Ant calls createDynamicElement for each nested element
 * while reading the build file. All fragments must therefore be collected before
 * getConfigurationXml runs. That method places every fragment's elements under
 * datapower-configuration/configuration in a new JDOM document.
 */
package com.melvetia.dpbuddy.ant;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.xmlutil.XMLInput;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.DynamicElementNS;
import org.apache.tools.ant.types.DataType;
import org.apache.tools.ant.util.XMLFragment;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Ant type that represents DataPower configuration xml inside the 'configuration' element.
 * The nested elements are collected as XML fragments since they do not represent
 * Ant tasks.
 */
public class DataPowerConfigurationType extends DataType implements DynamicElementNS
{
    /**
     * One fragment per top-level nested element, kept in the order Ant created them, which is the
     * order they appear in the output.
     */
    private List<XMLFragment> xmlFragments = new ArrayList<XMLFragment>();
    
    @Override
    public Object createDynamicElement(String uri, String name, String qName) 
    {
        XMLFragment xmlFragment = new XMLFragment();
        xmlFragment.setProject(getProject());
        xmlFragments.add(xmlFragment);
        System.out.println("Adding xml fragment " + name);
        // Ant fills in the element that the fragment returns, so its attributes and children end
        // up inside the recorded fragment.
        return xmlFragment.createDynamicElement(uri, name, qName);
    }
    
    public XMLInput getConfigurationXml()
    {
        Document doc = new Document();
        Element dpConfigElt = new Element("datapower-configuration");
        Element configElt = new Element("configuration");
        dpConfigElt.addContent(configElt);
        doc.addContent(dpConfigElt);
        
        List<XMLInput> xmls = new ArrayList<XMLInput>();
        for (XMLFragment xmlFragment : xmlFragments)
        {
            XMLInput xmlInput = new XMLInput(xmlFragment.getFragment());
            // Fragments carry the Ant namespace of the build file, which has to be removed before
            // the XML reaches the device.
            xmlInput.clearAntlibNamespace();
            xmls.add(xmlInput);
        }
        
        if (xmls.size() == 0)
            throw new DPBuddyException("You must provide nested XML inside 'configuration'");
        
        // JDOM refuses to add an element that still has a parent, so the elements added here must
        // be detached ones.
        List<Element> elts = XMLInput.asDetachedElements(xmls); 
        configElt.addContent(elts);
        return new XMLInput(doc);
    }
}
