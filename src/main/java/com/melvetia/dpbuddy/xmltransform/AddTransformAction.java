package com.melvetia.dpbuddy.xmltransform;

import com.melvetia.dpbuddy.xmlutil.JDomUtils;

import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * These transformations will add the markup in the xml file that is specified by the 'xml' child tag in the transform tag
 * element.
 *
 */
public class AddTransformAction extends UpdateAddBaseTransformAction {
    @Override
    public Document transform(final Document doc) {
        // Edits a deep clone so the caller's document stays unchanged, which is why elements are
        // matched in this copy.
        Document transformedDoc = doc.clone();

        List<Element> elements = matchAtLeastOneElementIfRequired(transformedDoc);
        for (Element elt : elements) {

            addXMLToElement(elt);

            // Logged after adding, so the message shows the new content.
            logTransform("Added XML to the element '%s'", JDomUtils.elementToString(elt));
        }

        return transformedDoc;
    }
}
