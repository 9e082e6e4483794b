/*
 * Reorders the DP objects directly under a DP configuration's configuration element, either on an
 * in-memory JDOM document or by parsing one file and writing the sorted result to another.
 */
package com.melvetia.dpbuddy.xmlutil;

import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.config.DPConfiguration;

import java.io.File;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Sorts DP objects under the configuration element of a DP configuration XML.
 */
public class DpObjectXmlSorter {

	public void sort(File dpConfigXmlFile, File sortedOuputFile) {
		Document doc = XMLParsingUtils.parseFile(dpConfigXmlFile);
		doc = sort(doc);
		XMLParsingUtils.persistXML(sortedOuputFile, doc);
	}

	public Document sort(Document doc) {
		DPConfiguration dpConfiguraion = new DPConfiguration(doc);
		Element configurationRootElt = dpConfiguraion.getConfigurationElt();
		// Sorting happens in place, so the returned document is the same instance that was passed
		// in.
		configurationRootElt.sortChildren(new DPObject.DpObjectElementComparator());
		return doc;
	}

}
