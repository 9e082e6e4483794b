/*
 * Replaces ${...} expressions in a JDOM document in place by passing text to an
 * ExpressionEvaluator, and lets callers substitute an element's whole text by element name.
 * Attributes are rewritten during one walk over all descendant elements, while element text is
 * queued in that walk and rewritten afterward. An expression still containing ${ after evaluation
 * raises a BuildException, and so does any override name that matched no element.
 */
package com.melvetia.antutil;

import com.melvetia.dpbuddy.encryption.PasswordUtils;
import com.melvetia.propmanagement.ExpressionEvaluator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.BuildException;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;
import org.jdom2.util.IteratorIterable;

public class PropResolverForXML {

	private static Log logger = LogFactory.getLog(PropResolverForXML.class);
	
	private ExpressionEvaluator propExpressionEvaluator;
	
	public PropResolverForXML(ExpressionEvaluator propExpressionEvaluator) {
		this.propExpressionEvaluator = propExpressionEvaluator;
	}
	
	/** resolves all variables in XML specified in the ${varName} syntax
	 * using values previously defined in an expression evaluator (eg. ant properties)
	 * 
	 * @param doc
	 */
	public void resolveVarsInXML(Document doc) {
		resolveVarsInXML(doc, new HashMap<String, String>());
	}
		
	
	/** resolves all variables in XML specified in the ${varName} syntax
	 * using values previously defined in an expression evaluator (eg. ant properties)
	 * @param doc
	 */
	public void resolveVarsInXML(Document doc, Map<String, String> overridingProps) {
		
		// Text changes wait until the walk is done, so the tree isn't restructured while the
		// descendant iterator is live.
		List<Element> unresolvedElements = new ArrayList<Element>();

		IteratorIterable<Element> descendants = doc.getDescendants(new ElementFilter());

		while (descendants.hasNext()) {
			Element elt = descendants.next();
			
			String text = elt.getText();
			// getText gives only the element's direct text, not its children's. An element is
			// queued if its text has an expression or if an override exists for its name, even
			// when the text has no expressions.
			if (containsAntVars(text) || overridingProps.get(elt.getName()) != null) {
				unresolvedElements.add(elt);
			}
			List<Attribute> attrs = elt.getAttributes();
			for (Attribute attr : attrs) {
				// Attribute values are changed right away, because setting a value doesn't alter
				// the element tree being walked.
				if (containsAntVars(attr.getValue())) {
					attr.setValue(replaceAntVars(attr.getValue(), elt));
				}
			}
		}
		// resolving vars for unresolved cases after all content is parsed
		for (Element elt : unresolvedElements) {
			String textToResolve = overridingProps.get(elt.getName());
			if (textToResolve == null) {
				textToResolve = elt.getText();
			}
			else {
				// Removing the key means only the first queued element with that name, in document
				// order, takes the override; later same-named elements keep their own text. This
				// mutates the caller's map.
				overridingProps.remove(elt.getName());
				logger.debug("Overriding element " + elt.getName() + " with the value provided in configTemplate: " + textToResolve);
			}
			// Override values are evaluated too, so they may themselves contain expressions.
			elt.setText(replaceAntVars(textToResolve, elt));
		}
		// Keys left here matched no element; e.g. overrides {a, b} where only a matches leave b,
		// and the message ends with " b".
		if (overridingProps.size() > 0) {
			String unresolvedKeys = "";
			for (String key : overridingProps.keySet()) {
				unresolvedKeys += " " + key;
			}
			throw new BuildException("You provided replacement properties that were not found in XML: " + unresolvedKeys);
		}
	}
	
	
	
	private String replaceAntVars(String unresolvedText, Element elt) {
		if (!unresolvedText.contains("${")) {
			return unresolvedText;
		}
		String resolvedText =  propExpressionEvaluator.evaluate(unresolvedText);
		// A remaining ${ is read as the evaluator having left an undefined property unexpanded.
		if (resolvedText.contains("${")) {
			throw new BuildException("XML element '" + elt.getName() + "' contains an unresolved property: " + 
					resolvedText + " Please make sure this property is defined.");
		}
		logger.debug("Resolving property: " + unresolvedText +
				"   Result: " + PasswordUtils.maskIfNeeded(elt.getName(), resolvedText));
		return resolvedText;
	}

	private boolean containsAntVars(String text) {
		// Null and whitespace-only text count as having no expressions.
		return text != null && text.trim().length() > 0 && text.contains("${");
	}
}
