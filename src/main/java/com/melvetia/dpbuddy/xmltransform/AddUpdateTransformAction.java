package com.melvetia.dpbuddy.xmltransform;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.xmlutil.JDomUtils;
import com.melvetia.dpbuddy.xmlutil.XMLInput;
import com.melvetia.hocon.HoconAntUtils;
import com.melvetia.propmanagement.ant.AntExpressionEvaluator;
import com.melvetia.util.HoconUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DynamicElementNS;
import org.apache.tools.ant.util.XMLFragment;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * This transform action can add/update XML within an element matched by configuration
 *
 */
public class AddUpdateTransformAction extends TransformAction implements DynamicElementNS {


	/**
	 * Creates instance of transform
	 * @param isRemoveBeforeAdd if true, then the child content of the XML element will be removed, if not, then
	 * the content will be added to the child content
  	 */
	public AddUpdateTransformAction(boolean isRemoveBeforeAdd) {
		this.isRemoveBeforeAdd = isRemoveBeforeAdd;
	}

	/**
	 * Default constructor needed by Ant
	 */
	public AddUpdateTransformAction() {
		super();
	}

	/**
	 * Sets whether the existing content should be removed before adding the new content
	 * @param isRemoveBeforeAdd if true, then the child content of the XML element will be removed, if not, then
	 * the content will be added to the child content
	 */
	public void setRemoveBeforeAdd(boolean isRemoveBeforeAdd) {
		this.isRemoveBeforeAdd = isRemoveBeforeAdd;
	}

	/**
	 * Field initializers run before the constructor body, so the value passed to the boolean
	 * constructor still takes effect over this default.
	 */
	private boolean isRemoveBeforeAdd = false;

	private List<XMLFragment> xmlFragments = new ArrayList<XMLFragment>();


	/**
	 * Ant calls this once for each nested XML element. Each element gets its own fragment bound to
	 * the project so that property references can be resolved when it is added.
	 */
	@Override
	public Object createDynamicElement(String uri, String name, String qName) {
		XMLFragment xmlFragment = new XMLFragment();
		xmlFragment.setProject(getProject());
		xmlFragments.add(xmlFragment);
		return xmlFragment.createDynamicElement(uri, name, qName);
	}


	private List<XMLInput> xmlsToAdd = new ArrayList<XMLInput>();
	private String repeatPath;

	/**
	 * Builds new inputs from the fragments on every call. Under 'repeat' this means variables are
	 * resolved against whichever configuration scope is pushed at that moment. Throws if there are
	 * neither programmatic inputs nor nested fragments.
	 */
	private List<XMLInput> getXMLsToAdd() {
		List<XMLInput> xmls = new ArrayList<XMLInput>();
		xmls.addAll(xmlsToAdd);

		AntExpressionEvaluator propEvaluator = new AntExpressionEvaluator(getProject());

		for(XMLFragment xmlFragment:xmlFragments) {
			XMLInput xmlInput = new XMLInput(xmlFragment.getFragment());

			xmlInput.clearAntlibNamespace();
			xmlInput.resolveVars(propEvaluator);

			xmls.add(xmlInput);
		}

		if (xmls.size() == 0) {
			throw new DPBuddyException("You must provide either nested XML fragment or XMLInput object");
		}

		return xmls;
	}
	public void addXMLToAdd(XMLInput xmlInput) {
		xmlsToAdd.add(xmlInput);
	}

	protected void addXMLToElement(Element parentElement) {
		// The elements are detached first because a JDOM element can belong to only one parent.
		List<Element> elts = XMLInput.asDetachedElements(getXMLsToAdd());

		parentElement.addContent(elts);
	}
	/**
	 * Adds a parameter that should trigger the content to be repeated multiple times. The repeat path
	 * points to a list or an object in the configuration.
	 * @param repeatPath the configuration path that should be interpreted as list of objects, and the content
	 * should be repeated for each object in the list
	 */
	public void setRepeat(String repeatPath) {
		this.repeatPath = repeatPath;
	}

	@Override
	public Document transform(Document doc) {

		// Works on a clone, so the caller's document is never modified.
		Document transformedDoc = doc.clone();

		List<Element> elements = matchAtLeastOneElementIfRequired(transformedDoc);

		for(Element elt:elements) {
			// Removal runs before adding, so an update replaces all existing children and text of
			// the matched element.
			if (isRemoveBeforeAdd) {
				elt.removeContent();
			}
			if (repeatPath != null) {
				repeat(elt, repeatPath);
			} else {
			addXMLToElement(elt);
			}
			logTransform("Updated element '%s'", JDomUtils.elementToString(elt));
		}
		return transformedDoc;
	}

	private ConfigValue getRepeaterConfig(String repeatPath) {

		Config config = HoconAntUtils.getConfig(getProject());
		// Checked up front so that an undefined path fails with a message naming the path.
		if (!HoconUtils.isPathValidAndExists(config, repeatPath)) {
			throw new BuildException("Repeater path '" + repeatPath + "' is not defined in the configuration");
		}

		ConfigValue repeatFor = HoconAntUtils.getProjectPropertyProvider(getProject()).getWrappedConfigValue(repeatPath);
		return repeatFor;



	}
	private void repeat(Element elt, String repeatPath) {

		ConfigValue repeatFor = getRepeaterConfig(repeatPath);
		if (repeatFor instanceof ConfigList) {
			ConfigList repeatForList = (ConfigList)repeatFor;
			// The index passed to the scope is 1-based, so the first list item gets '_index_' = 1.
			int i = 0;
			for(ConfigValue configValue: repeatForList) {
				addToElementWithConfigScope(elt, configValue, null, i+1);
				i++;
			}
		} else if (repeatFor instanceof ConfigObject) {
			ConfigObject repeatForObj = (ConfigObject)repeatFor;
			Set<String> keys = repeatForObj.keySet();
			int i = 0;
			// Each entry's value becomes the scope, and its key is exposed as '_key_'. List items
			// get no '_key_'.
			for(String key:keys) {
				ConfigValue configValue = repeatForObj.get(key);
				addToElementWithConfigScope(elt, configValue, key, i+1);
				i++;
			}

		} else {
			// Scalar values cannot be repeated over. Only lists and objects are accepted.
			throw new DPBuddyException("Expected JSON/configuration object or array, the following value was provided "
					+ "instead: %s", HoconUtils.configValueToString(repeatFor));
		}
	}

	private void addToElementWithConfigScope(Element elt, ConfigValue configValue, String key, Integer index) {

		Config config = HoconUtils.configValueToConfig(configValue);
		if (index != null) {
			config = HoconUtils.addToConfig(config, "_index_", index);
		}
		if (key != null) {
			config = HoconUtils.addToConfig(config, "_key_", key);
		}
		// The scope is visible only while the XML is built and resolved. Popping it restores the
		// previous scope before the next item.
		HoconAntUtils.pushConfig(getProject(), config);
		addXMLToElement(elt);
		HoconAntUtils.popConfig(getProject());

	}


}
