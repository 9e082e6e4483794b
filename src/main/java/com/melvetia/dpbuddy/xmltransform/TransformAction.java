package com.melvetia.dpbuddy.xmltransform;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.encryption.PasswordUtils;
import com.melvetia.dpbuddy.xmlutil.JDomUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.types.DataType;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.filter.Filters;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

/**
 * An XPath transformation action. Subclasses specific actions
 * such as updates, inserts, deletes
 */
public abstract class TransformAction extends DataType
{
    private Log logger = LogFactory.getLog(getClass());

    // The XPath to identify which object will be
    // subject to the transformation
    private String xpath;

    // The IF condition that is used to determine if
    // the transform should be applied or not
    private String ifExpression;

    // The list of namespaces to be used with the XPath
    private List<Namespace> namespaces = new ArrayList<Namespace>();

    // If this is set to true, an exception will be thrown
    // if the xpath does not match anything
    private boolean isMatchRequired = true;

    // An object capable of logging transform information
    private TransformLogger transformLogger;

    public TransformAction()
    {
        // The project read here may not be assigned yet. setVerbose passes it again, and the
        // container calls setVerbose before running any action whose verbosity was not set.
        this.transformLogger = new TransformLogger(getProject(), logger);
    }

    public TransformAction(String xpath, String value)
    {
        this();
        this.xpath = xpath;
    }

    public String getIf()
    {
        return ifExpression;
    }

    /**
     * Logs the message if this action is configured to be verbose
     *
     * @param msg the message to log
     * @param args the arguments of the message used for formatting
     */
    protected void logTransform(String msg, Object ... args)
    {
        transformLogger.log(msg, args);
    }

    // Flag indicating if this object's verbose property was set
    private boolean isVerboseSet = false;

    /**
     * Sets whether to log all transformations
     *
     * @param isVerbose true to log all transformations
     */
    public void setVerbose(boolean isVerbose)
    {
        // Records that verbosity was chosen explicitly, so the container does not override it with
        // its own setting.
        this.isVerboseSet = true;
        transformLogger.setVerbose(isVerbose);
        transformLogger.setProject(getProject());
    }

    boolean isVerboseSet()
    {
        return this.isVerboseSet;
    }

    /**
     * Gets the xpath expression
     *
     * @return the xpath expression
     */
    public String getXPath()
    {
        return this.xpath;
    }

    /**
     * Sets the xpath expression
     *
     * @param xpath the xpath expression
     */
    public void setXPath(String xpath)
    {
        this.xpath = xpath;
    }

    /**
     * Sets the namespaces
     * @param namespaces the namespaces to use with the XPath
     */
    public void setNamespaces(List<Namespace> namespaces)
    {
        // Replaces the whole list. The container calls this before every transform, replacing any
        // list built with addNamespace.
        this.namespaces = namespaces;
    }

    public void addNamespace(Namespace namespace)
    {
        // Appends to whichever list is current, including one passed to setNamespaces.
        this.namespaces.add(namespace);
    }

    /**
     * Determines whether this action should fail if the xpath
     * does not match anything. By default this is set to true.
     *
     * @return true if match is required, otherwise false
     */
    public boolean isMatchRequired()
    {
        return isMatchRequired;
    }

    /**
     * Sets whether a match is required for the action
     * @param isMatchRequired true if the action should fail
     * if the xpath does not match anything
     */
    public void setMatchRequired(boolean isMatchRequired)
    {
        this.isMatchRequired = isMatchRequired;
    }

    public String getIfExpression()
    {
        return ifExpression;
    }

    public void setIf(String ifExpression)
    {
        this.ifExpression = ifExpression;
    }

    /**
     * Checks if the given XPath matches at least one element
     * and throws an exception if it doesn't
     *
     * @param doc the Dcoument
     * @return the matched elements
     */
    protected List<Element> matchAtLeastOneElementIfRequired(Document doc)
    {
        // With matchRequired off, an empty list is returned and the caller has to handle it.
        List<Element> matchedElements = matchElements(doc);

        if (matchedElements.size() == 0 && isMatchRequired)
        {
            throw new DPBuddyException("Did not find any elements matching xpath expression '%s' for action '%s'",
                xpath, this.getClass().getSimpleName());
        }
        return matchedElements;
    }

    /**
     * Matches the elements identified by the xpath
     *
     * @param doc the Document to use for matching
     * @return a List of Element objects
     */
    protected List<Element> matchElements(Document doc)
    {
        return matchElements(doc, this.xpath);
    }

    /**
     * Matches the elements identified by the xpath
     *
     * @param doc the Document to use for matching
     * @param xpath the xpath expression to use
     * @return a List of Element objects
     */
    protected List<Element> matchElements(Document doc, String xpath)
    {
        // The element filter drops anything the xpath selects that is not an element, such as
        // attributes or text.
        XPathExpression<Element> xpathElements = XPathFactory.instance().compile(xpath, Filters.element(),
            new HashMap<String,Object>(), this.namespaces);
        List<Element> matchedElements = xpathElements.evaluate(doc);

        if (matchedElements.size() > 0)
        {
            logger.debug(String.format("XPath '%s' matched the following elements: '%s'", xpath,
                JDomUtils.elementsToString(matchedElements)));
        }
        else
        {
            // An empty result goes through the transform logger, so it appears when verbose.
            logTransform(String.format("XPath '%s' did not match any elements", xpath));
        }

        return matchedElements;
    }

    protected List<Attribute> matchAttributes(Document doc)
    {
        // Same xpath with an attribute filter, so an xpath that selects elements yields an empty
        // list here. An empty result is not logged.
        XPathExpression<Attribute> xpathAttrs = XPathFactory.instance().compile(xpath, Filters.attribute(),
            new HashMap<String,Object>(), this.namespaces);
        List<Attribute> matchedAttributes = xpathAttrs.evaluate(doc);

        if (matchedAttributes.size() > 0)
        {
            logger.debug(String.format("XPath '%s' matched the following attributes: '%s'", xpath,
                JDomUtils.attributesToString(matchedAttributes)));
        }

        return matchedAttributes;
    }

    /**
     * Performs this transformation on a given input XML document
     *
     * @param doc the Document to transform
     *
     * @return the transformed document
     */
    public abstract Document transform(Document doc);

    /**
     * Gets a concise string version of this transform action
     *
     * @return the string representation of this action
     */
    public String toDisplayString()
    {
        String displayString = String.format("%s('%s')", getTransformActionName(), getXPath());
        return displayString;
    }

    /**
     * Gets the name of this transformation action
     *
     * @return the action name
     */
    public String getTransformActionName()
    {
        String className = this.getClass().getSimpleName();
        String actionName = className;
        // For example "SetTextTransformAction" gives "SetText". A class without the suffix, or one
        // named exactly "TransformAction" (index 0), keeps its full name.
        int suffixPos = className.indexOf("TransformAction");
        if (suffixPos > 0)
        {
            actionName = className.substring(0, suffixPos);
        }
        return actionName;
    }

    /**
     * A password may be embedded in the attribute or element, therefore
     * we need to mask it if necessary
     *
     * @param attrEltName the name of the attribute or the element
     *
     * @param val the value to mask
     * @return the masked value
     */
    protected String maskIfNeeded(String attrEltName, String val)
    {
        // PasswordUtils decides from the name whether the value is masked.
        return PasswordUtils.maskIfNeeded(attrEltName, val);
    }
}
