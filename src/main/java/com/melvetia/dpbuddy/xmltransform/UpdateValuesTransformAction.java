/*
 * Rewrites text and attribute values inside chosen objects of a DataPower configuration XML
 * document. The setters parse two HOCON strings: the updates become ordered name/value pairs and
 * the filters become a list of DPObject. transform copies the document, then for each filter
 * selects the matching object elements directly under the root's configuration element. Within
 * each selected object, the object element and every descendant is compared against each update
 * name, case-insensitively. A match on the element name replaces the element's text, and a match
 * on an attribute name replaces that attribute's value.
 */
package com.melvetia.dpbuddy.xmltransform;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.xmlutil.JDomUtils;
import com.melvetia.hocon.HoconAntUtils;
import com.melvetia.util.HoconUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;
import org.jdom2.util.IteratorIterable;

public class UpdateValuesTransformAction extends TransformAction {
  private Log logger = LogFactory.getLog(this.getClass());

  private String updatesHoconStr;
  private String applyUpdatesToHoconStr;

  private List<DPObject> applyUpdatesTo = new ArrayList();
  private List<Pair<String, String>> updates;

  public UpdateValuesTransformAction() {}

  public UpdateValuesTransformAction(String updatesHoconStr, String applyUpdatesToHoconStr) {
    setUpdates(updatesHoconStr);
    setApplyUpdatesTo(applyUpdatesToHoconStr);
  }

  /**
   * The raw string is kept only for toDisplayString; the parsed pairs are what transform applies,
   * in the order the list returns them.
   */
  public void setUpdates(String updatesHoconStr) {
    this.updatesHoconStr = updatesHoconStr;
    Config updatesConfig = ConfigFactory.parseString(updatesHoconStr);
    updates = HoconUtils.configToNameStringValueList(updatesConfig);
  }

  public void setApplyUpdatesTo(String applyUpdatesToHoconStr) {
    // A blank filter string leaves applyUpdatesToHoconStr null, so toDisplayString reports "All
    // objects", and adds a filter built with the no-arg DPObject constructor.
    if (StringUtils.isNotBlank(applyUpdatesToHoconStr)) {
      this.applyUpdatesToHoconStr = applyUpdatesToHoconStr;
      Config applyUpdatesToConfig = ConfigFactory.parseString(applyUpdatesToHoconStr);
      applyUpdatesTo = HoconAntUtils.configToDPObjectList(applyUpdatesToConfig);
    } else {
      applyUpdatesTo.add(new DPObject());
    }
  }

  @Override
  public Document transform(Document doc) {
    // Works on a clone, so the caller's document is left unchanged and the caller must use the
    // returned one.
    Document transformedDoc = doc.clone();

    // When no setter has filled the list, as after the no-arg constructor, a single no-arg
    // DPObject is used as the filter.
    List<DPObject> filters =
        applyUpdatesTo.isEmpty() ? Collections.singletonList(new DPObject()) : applyUpdatesTo;
    for (DPObject filter : filters) {
      List<Element> elementsToTransform = findObjectElements(transformedDoc, filter);

      for (Element elt : elementsToTransform) {
        logTransform("Applying updates to '%s' ...", new DPObject(elt).toClassObjectStr());
        updateElementsForObject(elt, updates);
      }
    }

    return transformedDoc;
  }

  private void updateElementsForObject(Element objectParentElt, List<Pair<String, String>> updates) {
    // The descendants are copied into a list before any update, because setText replaces all of an
    // element's content, child elements included, and doing that while walking JDOM's live
    // descendant iterator would break the walk.
    IteratorIterable<Element> descendantsIter = objectParentElt.getDescendants(new ElementFilter());

    List<Element> elementsToCheckForUpdates = new ArrayList<Element>();
    elementsToCheckForUpdates.add(objectParentElt);
    for (Element descendant : descendantsIter) {
      elementsToCheckForUpdates.add(descendant);
    }

    for (Element descendant : elementsToCheckForUpdates) {
      applyUpdatesToElementIfMatches(descendant, updates);
    }
  }

  private void applyUpdatesToElementIfMatches(Element elt, List<Pair<String, String>> updates) {
    // Updates run in list order, so if two keys match the same element or attribute, the later
    // value wins.
    for (Pair<String, String> update : updates) {
      // if the update key matches the element name, update the element text
      if (elt.getName().equalsIgnoreCase(update.getKey())) {
        logTransform(
            "Replaced text '%s' contained within the element '%s' with '%s'",
            maskIfNeeded(elt.getName(), elt.getTextTrim()), JDomUtils.elementToString(elt),
            maskIfNeeded(elt.getName(), update.getValue()));
        elt.setText(update.getValue());
      } else {
        // try to match the update key against the element attributes
        for (Attribute attr : elt.getAttributes()) {
          if (attr.getName().equalsIgnoreCase(update.getKey())) {
            logTransform(
                "Replaced the value '%s' of the attribute '%s' with '%s'",
                maskIfNeeded(attr.getName(), attr.getValue()), JDomUtils.attributeToString(attr),
                maskIfNeeded(attr.getName(), update.getValue()));
            attr.setValue(update.getValue());
          }
        }
      }
    }
  }

  private List<Element> findObjectElements(Document doc, DPObject filter) {
    // getChild with no namespace finds only an un-namespaced configuration element directly under
    // the root; deeper elements and namespaced ones are not found.
    Element configElt = doc.getRootElement().getChild("configuration");

    if (configElt == null) {
      throw new DPBuddyException(
          "Did not find 'configuration' element in the provides XML file. " +
              "Update action can only work with XML files in the DataPower " +
              "configuration format");
    }

    // Only the direct children of configuration count as objects; each is wrapped in a DPObject
    // and tested against the filter.
    List<Element> objectElts = configElt.getChildren();
    List<Element> elementsToTransform = new ArrayList<Element>();
    for (Element objectElt : objectElts) {
      boolean matched = elementMatches(objectElt, filter);
      if (matched) {
        elementsToTransform.add(objectElt);
      }
    }

    return elementsToTransform;
  }

  private boolean elementMatches(Element objectElt, DPObject filter) {
    DPObject dpObject = new DPObject(objectElt);
    return DPObject.objectMatchesFilter(dpObject, filter);
  }

  @Override
  public String toDisplayString() {
    String applyToDisplay = applyUpdatesToHoconStr;
    if (applyToDisplay == null) {
      applyToDisplay = "All objects";
    }

    String displayString = String.format("%s('%s' applied to '%s')",
        getTransformActionName(), updatesHoconStr, applyToDisplay);
    return displayString;
  }
}
