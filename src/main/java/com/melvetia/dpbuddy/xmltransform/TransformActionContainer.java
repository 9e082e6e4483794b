package com.melvetia.dpbuddy.xmltransform;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPConnection;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.types.DataType;
import org.jdom2.Document;
import org.jdom2.Namespace;

/**
 * This element can be used in an Ant script to configure a list of transformations that
 * will be applied to the XML files. The following transformations are supported:
 *
 * <ul>
 *	<li>add - adds provided XML snippet to the elements that match provided xpath</li>
 *	<li>delete - deletes XML elements and attributes that match provided xpath</li>
 *	<li>update - replaces the content of the elements that match provided xpath</li>
 *	<li>updateValues - updates values of XML elements and attributes</li>
 *	<li>replaceText - finds XML elements and attributes that contain some text, and
 *  replaces only the part of the text or value that matches</li>
 *  <li>setText - sets the text of XML elements</li>
 *  <li>dpInclude - includes DP objects</li>
 *  <li>dpExclude - excludes DP objects</li>
 * </ul>
 *
 * Nested transform containers and referenced containers are supported as well; their actions are applied
 * before the actions of this container.
 *
 * <b>Optional</b> 'if' attribute is supported in this element to provide condition whether
 * the provided transformations should be applied or not.
 * The expression must be a valid Groovy expression evaluating to true or false. Each property in
 * the Ant project can be accessed within the expression, so given the property 'myFlag',
 * you can use the expression like this:
 *
<pre>
&lt;transformations if="${myFlag}"&gt;
  &lt;!-- your transformations --&gt;
&lt;/transformations&gt;
</pre>
 *
 * You can use the boolean AND(&amp;&amp;) and OR(||) operators as well within 'if'.
 *
 */
public class TransformActionContainer extends DataType {

	private final Log logger = LogFactory.getLog(getClass());
	private final List<Namespace> namespaces = new ArrayList<Namespace>();
	private final List<TransformActionContainer> transformContainers = new ArrayList<TransformActionContainer>();
	private final List<TransformAction> transformActions = new ArrayList<TransformAction>();
	private DPConnection connectionFilter;
	private String ifExpression;
	private boolean isVerbose = false;
	private final TransformLogger transformLogger = new TransformLogger(logger);

	/**
	 * Set verbose (true) or concise (false) logging of transformations
	 * @param isVerbose if true, more verbose logging will be done, if false, more concise logging will be done
	 */
	public void setVerbose(boolean isVerbose) {
		this.isVerbose = isVerbose;
		transformLogger.setVerbose(isVerbose);
	}

	boolean isVerbose() {
		return isVerbose;
	}

	public void addConfiguredNamespace(NamespaceConfig namespaceConfig) {
		this.namespaces.add(namespaceConfig.getNamespace());
	}

	/**
	 * Goes ahead of this container's own actions, but still runs after the actions of referenced
	 * and nested containers (see getTransformActions).
	 */
	public void insertFirst(TransformAction action) {
		transformActions.add(0, action);
	}

	/**
	 * 'add' and 'update' share one class, and the element name alone decides whether existing
	 * content is removed first.
	 */
	public void addAdd(AddUpdateTransformAction action) {
		action.setRemoveBeforeAdd(false);
		addAction(action);
	}


	public void addDelete(DeleteTransformAction action) {
		addAction(action);
	}

	public void addUpdate(AddUpdateTransformAction action) {
		action.setRemoveBeforeAdd(true);
		addAction(action);
	}

	public void addUpdateValues(UpdateValuesTransformAction action) {
		addAction(action);
	}

	public void addSetText(SetTextTransformAction action) {
		addAction(action);
	}

	public void addReplaceText(ReplaceTextTransformAction action) {
		addAction(action);
	}

	public void addDPInclude(IncludeExcludeDPObjectAction action) {
		addAction(action);
	}

	public void addDPExclude(IncludeExcludeDPObjectAction action) {
		// Include relies on the action's default, and only exclude sets the flag.
		action.setExclude(true);
		addAction(action);
	}

	public void addTransform(TransformActionContainer container) {
		transformContainers.add(container);
	}

	private void addAction(TransformAction action) {
		transformActions.add(action);
	}

	/**
	 * Sets condition when these transformations should be applied or not.
	 * @param ifExpression the expression can be any Groovy expression that returns boolean.
	 * If the expression evaluates to false, then the transformations will not be applied.
	 */
	public void setIf(String ifExpression) {
		this.ifExpression = ifExpression;
	}

	public void setDPConnection(DPConnection connectionFilter) {
		this.connectionFilter = connectionFilter;
	}

	public Document transform(Document doc) {
		return transform(doc, connectionFilter);
	}

	public List<Namespace> getNamespaces() {
		List<Namespace> allNamespaces = new ArrayList<Namespace>();

		if (isReference()) {
			TransformActionContainer referencedContainer = ((TransformActionContainer)getCheckedRef(TransformActionContainer.class));
			allNamespaces.addAll(referencedContainer.getNamespaces());
		}

		for(TransformActionContainer container:transformContainers) {
			allNamespaces.addAll(container.getNamespaces());
		}
		// Namespaces from referenced and nested containers come first. Duplicates are kept.
		allNamespaces.addAll(namespaces);
		return allNamespaces;
	}

	public List<TransformAction> getTransformActions() {
		List<TransformAction> allTransformActions = new ArrayList<TransformAction>();

		// The resulting order is the referenced container's actions, then nested containers'
		// actions, then this container's own actions.
		if (isReference()) {
			TransformActionContainer referencedContainer = ((TransformActionContainer)getCheckedRef(TransformActionContainer.class));
			// Reading the actions has a side effect: a verbose referenced container makes this one
			// verbose. It never switches verbosity off.
			if (referencedContainer.isVerbose) {
				setVerbose(true);
			}
			allTransformActions.addAll(referencedContainer.getTransformActions());
		}

		for(TransformActionContainer container:transformContainers) {
			allTransformActions.addAll(container.getTransformActions());
		}

		allTransformActions.addAll(transformActions);
		return allTransformActions;
	}

	/**
	 * Only this container's 'if' is checked. Nested and referenced containers contribute just
	 * their actions, so their own 'if' expressions and connections are not used here.
	 */
	private Document transform(Document doc, DPConnection dpConnection) {
		transformLogger.setProject(getProject());

		Document transformedDoc = doc;
		GroovyExpressionEvaluator expressionEvaluator = new GroovyExpressionEvaluator(getProject(), dpConnection);
		// A blank expression counts as no condition.
		if (StringUtils.isNotBlank(ifExpression)) {
			boolean isTransformContainerApplicable = expressionEvaluator.evaluateBoolean(ifExpression);
			if (!isTransformContainerApplicable) {
				transformLogger.log("Transformations were not applied because '%s' expression evaluated to 'false'",
						ifExpression);
				// The document is returned exactly as received.
				return doc;
			}
		}

		// Each action receives the previous action's output, so the order of actions matters.
		for (TransformAction action:getTransformActions()) {
			boolean isActionApplicable = true;
			// Action conditions use the same evaluator as the container, with the same project and
			// connection.
			if (action.getIfExpression() != null) {
				isActionApplicable = expressionEvaluator.evaluateBoolean(action.getIfExpression());
			}
			if (isActionApplicable) {
				transformLogger.log("Applying transformation %s", action.toDisplayString());
				if (!action.isVerboseSet()) {
					// if some action has not been explicitly set to verbose or concise, then set it to the
					// same value as our global setting
					action.setVerbose(transformLogger.isVerbose());
				}
				// The namespace list is recomputed and handed in full to every action.
				action.setNamespaces(getNamespaces());
				transformedDoc = action.transform(transformedDoc);
			} else {
				transformLogger.log("Transformation %s was not applied because its IF expression '%s' evaluated to 'false'",
						action.toDisplayString(), action.getIf());
			}

		}

		return transformedDoc;
	}


	/**
	 * Enforces a single nested 'transform' element: a new container is created only if none exists
	 * yet.
	 */
	public static TransformActionContainer createTransformOnlyIfNull(TransformActionContainer currentTransformActionContainer) {
		if (currentTransformActionContainer == null) {
			return new TransformActionContainer();
		} else {
			throw new DPBuddyException("You can specify only one nested 'transform' element");
		}
	}

}
