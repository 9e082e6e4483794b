package com.melvetia.dpbuddy.xmltransform;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.xmlutil.JDomUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * This transform action will search within provided XML for all elements or attribute that have text,
 * that are equal or contain provided value. The found values of the elements or attributes will be substituted with the
 * specified value. Only the part of the value that matches will be replaced, for example if the value to 'txt' is 'a',
 * then all 'a' characters in the 'txt' will be replaced.
 *
 */
public class ReplaceTextTransformAction extends TransformAction {

	private String replaceWith;
	private String textToReplace;

	/**
	 * The value that will replace alltext in elements or attributes that contain text provided in method
	 * {@link #setTextToReplace(String)}
	 * @param value the text that will replace other text in elements.
	 * @see #setTextToReplace(String)
	 */
	public void setReplaceWith(String value) {
		this.replaceWith = value;
	}

	/**
	 * The text that will be searched for in all elements within XML being transformed, and if found, it will
	 * be replaced with text provided in method {@link #setReplaceWith(String)}
	 * @param textToReplace the text that will be searched for in elements all over the XML.
	 * @see #setReplaceWith(String)
	 */
	public void setTextToReplace(String textToReplace) {
		this.textToReplace = textToReplace;
	}
	@Override
	public Document transform(Document doc) {

		// Both settings are checked before any work, so a missing setting fails whatever the
		// document contains.
		if (replaceWith == null) {
			throw new DPBuddyException("You have to specify 'value' attribute");
		}

		if (textToReplace == null) {
			throw new DPBuddyException("You have to specify 'valueToReplace' attribute");
		}

		Document transformedDoc = doc.clone();

		boolean atLeastOneElementOrAttributeMatched = false;

		// Every element of the document is visited, and so is every attribute of each element.
		List<Element> elements = matchElements(transformedDoc, "//*");
		for(Element elt:elements) {
			// Element text counts only if it is non-blank after trimming. The new text is built
			// from the trimmed value, so surrounding whitespace is not kept.
			String eltText = elt.getTextTrim();
			if (StringUtils.isNotBlank(eltText) && eltText.contains(textToReplace)) {
				// The replacement is literal, not a regex, and covers every occurrence. For
				// example, 'a.b.a' with 'a' replaced by 'x' gives 'x.b.x'.
				String newEltText = eltText.replace(textToReplace, replaceWith);
				logTransform("Replaced text '%s' contained within element '%s' with '%s'",
						maskIfNeeded(elt.getName(), eltText), JDomUtils.elementToString(elt), maskIfNeeded(elt.getName(), newEltText));
				elt.setText(newEltText);
				atLeastOneElementOrAttributeMatched = true;
			}
			for(Attribute attr:elt.getAttributes()) {
				String attrVal = attr.getValue();
				// Attributes are checked independently of the element text, so one element can
				// produce several replacements.
				if (attrVal.contains(textToReplace)) {
					String newAttrVal = attrVal.replace(textToReplace, replaceWith);
					logTransform("Replaced the value '%s' of attribute '%s' with '%s'", maskIfNeeded(attr.getName(), attrVal),
							JDomUtils.attributeToString(attr), maskIfNeeded(attr.getName(), newAttrVal));
					attr.setValue(newAttrVal);
					atLeastOneElementOrAttributeMatched = true;
				}
			}
		}

		// An unmatched value is an error only when a match is required. Otherwise it is just
		// logged.
		if (!atLeastOneElementOrAttributeMatched) {
			String msg = String.format("Did not find any elements or attributes containing the value '%s' for action ReplaceText", textToReplace);
			if (isMatchRequired()) {
				throw new DPBuddyException(msg);
			} else {
				logTransform(msg);
			}
		}


		return transformedDoc;
	}

	@Override
	public String toDisplayString() {
		String displayString = String.format("%s('%s'->'%s')", getTransformActionName(), textToReplace, replaceWith);
		return displayString;
	}
}
