package com.melvetia.dpbuddy.usage;

import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.config.DPConfiguration;
import com.melvetia.dpbuddy.xmlutil.XMLInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

/**
 * This utility will find all object references within provided DP XML.
 * Specifically, it will search for all DP objects that are nested in other dp objects.
 * @see UsageInspector#findUsages(DPObject)
 */
public class UsageInspector  {

	/**
	 * Maps each nested object to the chain of objects that contain it, nearest container first.
	 * Objects that are never nested have no entry.
	 */
	private Map<DPObject, List<DPObject>> ascendantsForObject;

	/**
	 * Creates instance of the UsageInspector. Upon creation the whole document will be searched
	 * for all dependent objects and the dependencies will be kept internally in a map.
	 * @param dpXml the DP XML used for search of dependencies.
	 */
	public UsageInspector(XMLInput dpXml) {
		ascendantsForObject = findAllUsages(dpXml);
	}

	/**
	 * Find the other DP objects that reference provided DP object.
	 * @param dpo the DP object whose references are searched for.
	 * @return list of objects that reference provided DP object.
	 */
	public List<DPObject> findUsages(DPObject dpo) {
		// Returns the stored list itself, not a copy, so changes a caller makes to it show up in
		// later lookups. An object with no containers gets a new empty list.
		List<DPObject> path = ascendantsForObject.get(dpo);
		if (path == null) {
			path = new ArrayList<DPObject>();
		}
		return path;
	}

	public Map<DPObject, List<DPObject>> findAllUsages(XMLInput dpXml) {

		Map<DPObject, DPObject> nestedParentMap = new HashMap<DPObject, DPObject>();
		Map<DPObject, List<DPObject>> nestedAscendantsMap = new HashMap<DPObject, List<DPObject>>();

		DPConfiguration dpconf = new DPConfiguration(dpXml);
		List<Element> dpoElts = dpconf.getObjectElements();
		for(Element dpoElt:dpoElts) {
			List<DPObject>	nestedDpos = findNested(dpoElt);
			for(DPObject nestedDpo:nestedDpos) {
				// Only one container is kept per nested object. If it appears inside several
				// objects, the last one visited replaces the earlier ones.
				nestedParentMap.put(nestedDpo, new DPObject(dpoElt));
			}
		}

		for(DPObject nested:nestedParentMap.keySet()) {
			List<DPObject> ascendantsPath = buildAscendantsPath(nested, nestedParentMap);
			nestedAscendantsMap.put(nested, ascendantsPath);
		}

		return nestedAscendantsMap;
	}

	/**
	 * Follows the parent links upward until it reaches an object with no recorded container. For
	 * example, A nested in B and B nested in C gives [B, C] for A.
	 */
	private List<DPObject> buildAscendantsPath(DPObject nested, Map<DPObject, DPObject> nestedParentMap) {
		List<DPObject> path = new ArrayList<DPObject>();
		while(true) {
			DPObject parent = nestedParentMap.get(nested);
			if (parent == null) {
				break;
			} else {
				path.add(parent);
				nested = parent;
			}
		}
		return path;
	}

	private List<DPObject> findNested(Element dpoElt) {
		List<DPObject> nestedDpos = new ArrayList<DPObject>();
		// Only direct children are examined. A child counts as a reference only if it has a
		// 'class' attribute, and its trimmed text is taken as the referenced object's name.
		List<Element> elts = dpoElt.getChildren();
		for (Element elt:elts) {
			String clazz = elt.getAttributeValue("class");
			if (clazz != null) {
				String name = elt.getTextTrim();
				DPObject dpo = new DPObject(clazz, name);
				nestedDpos.add(dpo);
			}
		}
		return nestedDpos;
	}

}
