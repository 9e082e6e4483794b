package com.melvetia.dpbuddy.action;

import com.melvetia.dpbuddy.BaseRequest;
import com.melvetia.dpbuddy.DPCommand;
import com.melvetia.dpbuddy.DPRequest;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ResultResponse;
import com.melvetia.dpbuddy.xmlutil.XMLInput;

import java.util.List;

import org.jdom2.Element;

/**
 * Class to run actions against the DataPower device.
 */
public class ActionCommand implements DPCommand<ResultResponse> {
	/**
	 * Off by default, so execute() validates the device response unless a caller opts out.
	 */
	private boolean ignoreErrors = false;

	public static final String DO_ACTION_ELEMENT_NAME = "do-action";

	protected BaseRequest request;

	public ActionCommand() {
		this.request = new BaseRequest(DO_ACTION_ELEMENT_NAME);
	}

	/**
	 * Builds a 'do-action' holding one empty action element; add parameters afterwards with
	 * addActionChildElement().
	 */
	public ActionCommand(String actionName) {
		this();

		this.addAction(actionName);
	}

	public ActionCommand(XMLInput xml) {
		this();

		xml.clearAntlibNamespace(); // otherwise when we detach it, we will have to put it back.
		// detach() is needed because a JDOM element can belong to only one parent. After this the
		// input document has no root, so the XMLInput cannot be reused.
		Element nestedXML = xml.getDocument().getRootElement().detach();
		this.getDoActionElement().addContent(nestedXML);
	}

	/**
	 * Adds the action to perform to the 'do-action' element. For example:
	 *
	 * <pre>
	 * ActionCommand actionCommand = new ActionCommand();
	 * Element actionElement = actionCommand.addAction("SaveConfig");
	 * // '<SaveConfig/>' is now a child element of 'do-action'
	 * </pre>
	 *
	 * @param actionName the name of the action to perform on the DataPower device.
	 * @return The child element representing the action.
	 */
	public Element addAction(String actionName) {
		// Each call appends a further action. Once there is more than one, getActionElement() and
		// addActionChildElement() throw.
		Element actionElement = new Element(actionName);
		this.getDoActionElement().addContent(actionElement);

		return actionElement;
	}

	/**
	 * Adds the action with a single child element to the 'do-action' element.
	 *
	 * @param actionName the name of the action to perform on the DataPower device.
	 * @param actionChildElementName If your action takes a input parameters, use this to set the child element.
	 * @param actionChildElementText If your action takes a input parameters, use this to set the child element text.
	 *
	 * @return The child element representing the action. It has the nested element actionChildElementName, set to the
	 * value actionChildElementText
	 */
	public Element addAction(String actionName, String actionChildElementName, String actionChildElementText) {
		Element actionChildElement = new Element(actionChildElementName);
		actionChildElement.addContent(actionChildElementText);

		Element actionElement = new Element(actionName);
		actionElement.addContent(actionChildElement);

		this.getDoActionElement().addContent(actionElement);

		return actionElement;
	}

	/**
	 * Adds a child element to the single action previously added using the {@code addAction} method.
	 *
	 * @param actionChildElementName the name of the child element.
	 * @param actionChildElementText the text of the child element.
	 */
	public void addActionChildElement(String actionChildElementName, String actionChildElementText) {
		// Requires exactly one action under 'do-action'. With none or several, getActionElement()
		// throws IllegalStateException.
		Element actionChildElement = new Element(actionChildElementName);
		actionChildElement.addContent(actionChildElementText);

		getActionElement().addContent(actionChildElement);
	}

	/**
	 * Get the name of the action. For example, for the ActionCommand that does 'SaveConfig', the action name would
	 * be "SaveConfig".
	 *
	 * @return The name of the action.
	 */
	public String getActionName() {
		return this.request.getActionName(this.getDoActionElement());
	}

	/**
	 * @return the do-action, which is the root element of all actions.
	 */
	public Element getDoActionElement() {
		return this.request.getRequestChild(DO_ACTION_ELEMENT_NAME);
	}

	/**
	 * Returns the single action element under 'do-action'.
	 *
	 * @return the action element.
	 * @throws IllegalStateException if there is no action element or more than one.
	 */
	public Element getActionElement() {
		// Both checks guard get(0): with several actions, returning the first one would silently
		// drop the others.
		List<Element> actionElements = this.getDoActionElement().getChildren();
		if (actionElements.size() > 1) {
			throw new IllegalStateException("Found multiple action elements under '" +
					DO_ACTION_ELEMENT_NAME + "'; can't return the first one");
		} else if (actionElements.isEmpty() ) {
			throw new IllegalStateException("Found no action elements under '" +
					DO_ACTION_ELEMENT_NAME + "', at least one is required by the DataPower schema");
		}

		return actionElements.get(0);
	}

	/**
	 * @return All action elements under 'do-action'.
	 */
	protected List<Element> getActionElements() {
		return this.getDoActionElement().getChildren();
	}

	/**
	 * @param ignoreErrors True if errors in the response should not be validated.
	 *
	 */
	public void setIgnoreErrors(boolean ignoreErrors) { this.ignoreErrors = ignoreErrors; }

	public boolean isIgnoreErrors() { return ignoreErrors;	}

	@Override
	public ResultResponse execute(Device dpDevice) {
		// The response is checked against every action under 'do-action', so each one sent is
		// validated.
		ResultResponse dpResponse = dpDevice.executeRequestWithResultResponse(this.request);
		if (!this.ignoreErrors) {
			dpResponse.validate(this.getDoActionElement().getChildren(), null);
		}

		return dpResponse;
	}

	public DPRequest getRequest() {
		return this.request;
	}

	@Override
	public String toString() { return this.request.toString(); }

}
