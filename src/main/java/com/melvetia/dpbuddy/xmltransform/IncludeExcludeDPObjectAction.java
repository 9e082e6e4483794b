/*
 * Removes DataPower objects from a copy of a configuration document. Each child of the root's
 * 'configuration' element is turned into a DPObject and checked against the class/name filter.
 * Include mode drops the children that do not match, and exclude mode drops the ones that do. If
 * no child matches and a match is required, the action fails. The caller's document is never
 * modified.
 */
package com.melvetia.dpbuddy.xmltransform;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.xmlutil.JDomUtils;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * A transformation action that removes DataPower objects that
 * do not match the inclusion rule or that match the exclusion rule
 *
 */
public class IncludeExcludeDPObjectAction extends TransformAction
{
    // The filter object that is used as basis for inclusion or exclusion rule
    private DPObject filter = new DPObject();

    /**
     * False means include mode, where only the matching objects are kept.
     */
    private boolean isExclude = false;

    public IncludeExcludeDPObjectAction(DPObject filter)
    {
        this.filter = filter;
    }

    public IncludeExcludeDPObjectAction()
    {

    }

    public IncludeExcludeDPObjectAction(String classPattern, String namePattern)
    {
        filter = new DPObject(classPattern, namePattern);
    }

    /**
     * This changes the filter object itself, which is the same instance passed to the DPObject
     * constructor when that constructor was used.
     */
    public void setClass(String clazz)
    {
        filter.setClass(clazz);
    }

    public void setName(String name)
    {
        filter.setName(name);
    }

    public void setExclude(boolean isExclude)
    {
        this.isExclude = isExclude;
    }

    @Override
    public Document transform(Document doc)
    {
        // The clone is edited so that the input document stays unchanged for the caller.
        Document transformedDoc = doc.clone();

        Element configElt = transformedDoc.getRootElement().getChild("configuration");

        if (configElt == null)
        {
            throw new DPBuddyException("Did not find 'configuration' element in the provides XML file. dpInclude/dpExclude can only "
                + "work with XML files in the DataPower configuration format");
        }

        List<Element> objectElts = configElt.getChildren();
        // Elements are collected here and detached only after the loop, because detaching changes
        // the live child list being iterated.
        List<Element> elementsToRemove = new ArrayList<Element>();
        int matchesCount = 0;
        for (Element objectElt : objectElts)
        {
            boolean matched = objectMatches(objectElt);
            if (matched)
            {
                matchesCount++;
            }
            // For example, with children A (matches) and B (does not), include mode removes B and
            // exclude mode removes A.
            if ((isExclude && matched) || (!isExclude && !matched))
            {
                elementsToRemove.add(objectElt);
            }
        }

        // In exclude mode the removals equal the matches, so both branches mean that no child
        // matched the filter.
        if ((elementsToRemove.size() == 0 && isExclude) || (!isExclude && matchesCount == 0))
        {
            if (isMatchRequired())
            {
                throw new DPBuddyException("Action %s did not find any matching elements", toDisplayString());
            }
        }


        for (Element eltToRemove : elementsToRemove)
        {
            logTransform("Removing element '%s' because of inclusion/exclusion rules",
                JDomUtils.elementToString(eltToRemove));
            eltToRemove.detach();
        }

        return transformedDoc;
    }

    /**
     * Determines if this DP object matches this include filter
     *
     * @param elt the element to check
     *
     * @return true if this DP object matches this filter
     */
    private boolean objectMatches(Element elt)
    {
        DPObject dpObject = new DPObject(elt);
        return DPObject.objectMatchesFilter(dpObject, this.filter);
    }

    @Override
    public String toDisplayString()
    {
        String actionName = isExclude ? "dpExclude" : "dpInclude";
        String displayString = String.format("%s('%s')", actionName, filter.toString());
        return displayString;
    }



}
