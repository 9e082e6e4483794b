package com.melvetia.dpbuddy.xmltransform;

import com.melvetia.dpbuddy.xmlutil.JDomUtils;

import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * These transformations will replace any markup in the contents of transformation element with the text that is
 * specified inside the 'xml' child tag element.
 *
 */
public class UpdateTransformAction extends UpdateAddBaseTransformAction {

    @Override
    public Document transform(final Document doc) {
        // The clone leaves the caller's document unchanged, and elements are matched in this copy.
        Document transformedDoc = doc.clone();

        List<Element> elements = matchAtLeastOneElementIfRequired(transformedDoc);
        // With no matched elements the loop is skipped and an unchanged copy is returned.
        for (Element elt : elements) {
            // remove the contents
            elt.removeContent();
            // Then add the new xml
            addXMLToElement(elt);

            logTransform("Updated element '%s'", JDomUtils.elementToString(elt));
        }
        return transformedDoc;
    }

}
