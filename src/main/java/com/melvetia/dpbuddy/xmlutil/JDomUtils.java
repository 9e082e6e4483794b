package com.melvetia.dpbuddy.xmlutil;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPConst;
import com.melvetia.dpbuddy.encryption.PasswordUtils;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.filter.ElementFilter;
import org.jdom2.filter.Filters;
import org.jdom2.output.Format;
import org.jdom2.output.Format.TextMode;
import org.jdom2.output.XMLOutputter;
import org.jdom2.xpath.XPathFactory;

/**
 * Static helpers for looking up, changing and printing JDOM elements
 */
public class JDomUtils {

	private static final Namespace DP_PREFIXED_NS = Namespace.getNamespace(DPConst.DP_NAMESPACE_PREFIX,
			DPConst.DP_NS);

	/**
	 * Indented output that keeps the text of elements as it is; only whitespace-only text is
	 * re-indented.
	 */
	static Format prettyFormat() {
		return Format.getPrettyFormat().setTextMode(TextMode.TRIM_FULL_WHITE);
	}

	/**
	 * Evaluates the xpath with 'dp' bound to the DataPower management namespace. Unprefixed names
	 * match elements in no namespace.
	 */
	public static List<Element> findDPElements(Document doc, String xpath) {
		return XPathFactory.instance().compile(xpath, Filters.element(), null, DP_PREFIXED_NS).evaluate(doc);
	}

	/**
	 * First descendant (at any depth, in any namespace) with the given name.
	 */
	public static Element findRequiredElement(Element elt, String name) {
		for (Element descendant : elt.getDescendants(new ElementFilter(name))) {
			return descendant;
		}
		throw new DPBuddyException("Element '%s' does not contain the required element '%s'", elt.getName(), name);
	}

	public static Element getRequiredChildElement(Element elt, String name) {
		Element child = elt.getChild(name);
		if (child == null) {
			throw new DPBuddyException("Element '%s' does not contain the required child element '%s'", elt.getName(),
					name);
		}
		return child;
	}

	public static String getRequiredChildElementValue(Element elt, String name) {
		return getRequiredChildElement(elt, name).getTextTrim();
	}

	public static String getRequiredAttributeValue(Element elt, String name) {
		String value = elt.getAttributeValue(name);
		if (value == null) {
			throw new DPBuddyException("Element '%s' does not have the required attribute '%s'", elt.getName(), name);
		}
		return value;
	}

	public static Element getSingleChild(Element elt) {
		List<Element> children = elt.getChildren();
		if (children.size() != 1) {
			throw new DPBuddyException("Element '%s' must have exactly one child element, found %d", elt.getName(),
					children.size());
		}
		return children.get(0);
	}

	public static List<Element> getChildrenInAnyNamespace(Element elt, String name) {
		List<Element> children = new ArrayList<Element>();
		for (Element child : elt.getChildren()) {
			if (child.getName().equals(name)) {
				children.add(child);
			}
		}
		return children;
	}

	public static boolean hasChildElements(Element elt) {
		return !elt.getChildren().isEmpty();
	}

	/**
	 * Sets the text of the first no-namespace child with that name, appending the child if there is
	 * none.
	 */
	public static Element addOrUpdateElement(Element parent, String name, String text) {
		Element child = parent.getChild(name);
		if (child == null) {
			child = new Element(name);
			parent.addContent(child);
		}
		child.setText(text);
		return child;
	}

	/**
	 * Moves the element and its descendants out of the namespace with the given prefix, or whose URI
	 * starts with "prefix:" (e.g. "antlib:..."), and removes the declarations of that namespace.
	 */
	public static void clearNamespace(Element elt, String prefix) {
		if (isNamespaceToClear(elt.getNamespace(), prefix)) {
			elt.setNamespace(Namespace.NO_NAMESPACE);
		}
		for (Namespace ns : new ArrayList<Namespace>(elt.getAdditionalNamespaces())) {
			if (isNamespaceToClear(ns, prefix)) {
				elt.removeNamespaceDeclaration(ns);
			}
		}
		for (Attribute attr : elt.getAttributes()) {
			if (isNamespaceToClear(attr.getNamespace(), prefix)) {
				attr.setNamespace(Namespace.NO_NAMESPACE);
			}
		}
		for (Element child : elt.getChildren()) {
			clearNamespace(child, prefix);
		}
	}

	private static boolean isNamespaceToClear(Namespace ns, String prefix) {
		return ns != Namespace.NO_NAMESPACE && (prefix.equals(ns.getPrefix()) || ns.getURI().startsWith(prefix + ":"));
	}

	public static String docToString(Document doc) {
		return new XMLOutputter(prettyFormat()).outputString(doc);
	}

	/**
	 * For logging: Base64 file contents and passwords are replaced with placeholders.
	 */
	public static String docToCutBase64String(Document doc) {
		return new XMLOutputter(prettyFormat(), new CutBase64XMLOutputProcessor()).outputString(doc);
	}

	public static String xmlFragmentToString(Element elt) {
		return new XMLOutputter(prettyFormat()).outputString(elt);
	}

	/**
	 * The start tag of the element, for messages. The text is left out so that it can be masked.
	 */
	public static String elementToString(Element elt) {
		StringBuilder buf = new StringBuilder("<" + elt.getQualifiedName());
		for (Attribute attr : elt.getAttributes()) {
			buf.append(' ').append(attr.getQualifiedName()).append("=\"")
					.append(PasswordUtils.maskIfNeeded(attr.getName(), attr.getValue())).append('"');
		}
		return buf.append('>').toString();
	}

	public static String elementsToString(List<Element> elts) {
		List<String> strs = new ArrayList<String>();
		for (Element elt : elts) {
			strs.add(elementToString(elt));
		}
		return String.join(", ", strs);
	}

	/**
	 * The attribute with its element, e.g. "Element/@attr"; the value is left out so that it can be
	 * masked.
	 */
	public static String attributeToString(Attribute attr) {
		String eltName = attr.getParent() == null ? "" : attr.getParent().getQualifiedName();
		return eltName + "/@" + attr.getQualifiedName();
	}

	public static String attributesToString(List<Attribute> attrs) {
		List<String> strs = new ArrayList<String>();
		for (Attribute attr : attrs) {
			strs.add(attributeToString(attr));
		}
		return String.join(", ", strs);
	}

	/**
	 * Shows an element as a call, e.g. "CreateDir(Dir=local:///a)"; password values are masked.
	 */
	public static String elementWithClidrenToFunctionString(Element elt) {
		List<String> args = new ArrayList<String>();
		for (Element child : elt.getChildren()) {
			args.add(child.getName() + "=" + PasswordUtils.maskIfNeeded(child.getName(), child.getTextTrim()));
		}
		return elt.getName() + "(" + String.join(", ", args) + ")";
	}
}
