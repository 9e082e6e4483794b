package com.melvetia.dpbuddy.xmltransform;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.xmlutil.JDomUtils;

import groovy.lang.GroovyShell;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Sets the text content of an XML element or attribute
 */
public class SetTextTransformAction extends TransformAction
{
    private Log logger = LogFactory.getLog(getClass());

    // The new value
    private String newValue;

    // The expression to use to produce the new value
    private String expression;

    public SetTextTransformAction()
    {

    }

    /**
     * Sets the new value
     *
     * @param value the new value
     */
    public void setValue(String value)
    {
        this.newValue = value;
    }

    /**
     * Sets the expression
     *
     * @param expression the Groovy expression that produces the new value
     */
    public void setExpression(String expression)
    {
        this.expression = expression;
    }

    @Override
    public Document transform(Document doc)
    {
        // At least one must be set. When both are set, the expression decides the result and the
        // value is handed to it as newValue.
        if (this.newValue == null && this.expression == null)
        {
            throw new DPBuddyException("You have to specify 'value' or 'expression' attributes");
        }


        Document transformedDoc = doc.clone();

        // The same xpath runs twice, once keeping elements and once keeping attributes. The pass
        // that does not fit the xpath's result type matches nothing.
        List<Element> elements = matchElements(transformedDoc);

        boolean atLeastOneElementOrAttributeMatched = false;


        // Go through and set the values of the elements
        for (Element elt : elements)
        {
            // Exactly one of element or attribute is non-null on each call.
            String valueToSet = produceNewValue(transformedDoc, elt, null);
            logTransform("Setting the text value of element '%s' to '%s'",
                JDomUtils.elementToString(elt), maskIfNeeded(elt.getName(), valueToSet));
            // setText replaces all content of the element, not only its text nodes.
            elt.setText(valueToSet);
            atLeastOneElementOrAttributeMatched = true;
        }

        List<Attribute> matchedAttributes = matchAttributes(transformedDoc);

        for (Attribute attr : matchedAttributes)
        {
            String valueToSet = produceNewValue(transformedDoc, null, attr);
            logTransform("Setting the value of attribute '%s' to '%s'",
                JDomUtils.attributeToString(attr), maskIfNeeded(attr.getName(), valueToSet));
            attr.setValue(valueToSet);
            atLeastOneElementOrAttributeMatched = true;
        }

        // Any element or attribute sets the flag, so a miss means the xpath matched neither.
        if (!atLeastOneElementOrAttributeMatched)
        {
            String msg = String.format(
                "Did not find any elements or attributes matching xpath expression "
                + "'%s' for action SetText", getXPath());
            if (isMatchRequired())
            {
                throw new DPBuddyException(msg);
            }
            logTransform(msg);
        }

        return transformedDoc;
    }

    /**
     * Given the element or the attribute, produce a new value
     *
     * @param doc the document being transformed
     * @param elt the element being transformed, null if attribute
     * @param attr the attribute being transformed, null if element
     * @return the new value
     */
    private String produceNewValue(Document doc, Element elt, Attribute attr)
    {
        String newVal = this.newValue;
        if (this.expression != null)
        {
            newVal = executeGroovyExpression(doc, elt, attr);
        }
        return newVal;
    }

    /**
     * Executes a Groovy script
     *
     * @param doc the document being transformed
     * @param elt the element being transformed, null if attribute
     * @param attr the attribute being transformed, null if element
     *
     * @return the value produced by the Groovy script
     */
    private String executeGroovyExpression(Document doc, Element elt, Attribute attr)
    {
        // The expression sees only the Ant project and the values bound below. No "dp" connection
        // or container variables are bound here.
        GroovyExpressionEvaluator.AntBinding binding = new GroovyExpressionEvaluator.AntBinding();
        if (getProject() != null)
        {
            binding.setProject(getProject());
        }
        binding.setVariable("document", doc);
        if (elt != null)
        {
            binding.setVariable("element", elt);
            // currentValue is the untrimmed element text.
            binding.setVariable("currentValue", elt.getText());
        }
        if (attr != null)
        {
            binding.setVariable("attribute", attr);
            binding.setVariable("currentValue", attr.getValue());
        }
        if (this.newValue != null)
        {
            binding.setVariable("newValue", this.newValue);
        }

        GroovyShell shell = new GroovyShell(binding);
        // A new shell per matched node, so each evaluation sees that node's own bindings.
        Object value = shell.evaluate(this.expression);

        if (value == null)
        {
            throw new DPBuddyException("Expression '%s' produced no value for action SetText", this.expression);
        }
        // The result is converted with toString, so a number or boolean becomes its text form.
        return value.toString();
    }


}
