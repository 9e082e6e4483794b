/*
 * Removes each element that the action's XPath matches from a copy of the given document, and
 * returns that copy with the input left unchanged.
 */
package com.melvetia.dpbuddy.xmltransform;

import com.melvetia.dpbuddy.xmlutil.JDomUtils;

import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Deletes the nodes in the original file matched by <code>xPath</code>.
 * 
 *  
 */
public class DeleteTransformAction extends TransformAction {


    public DeleteTransformAction() {
    }

    public DeleteTransformAction(String xpath) {
        setXPath(xpath);
    }

    @Override
    public Document transform(Document doc) {
        // Matching and detaching on the clone keeps the caller's document intact, since detach()
        // would otherwise remove nodes from it in place.
        Document transformedDoc = doc.clone();
        List<Element> elements = matchAtLeastOneElementIfRequired(transformedDoc);
        for (Element elt : elements) {    
            logTransform("Deleted element '%s'", JDomUtils.elementToString(elt));
            elt.detach();
        }
        return transformedDoc;
    }


}
