/*
 * Holds deployment-policy settings as attributes on the request's single export/import child
 * element and can carry an import command for a policy file. setDeploymentPolicyFile builds that
 * command and reads the policy name from the same input, writing it as an attribute.
 */
package com.melvetia.dpbuddy;

import com.melvetia.dpbuddy.config.DPConfiguration;
import com.melvetia.dpbuddy.dpimport.ImportCommand;
import com.melvetia.dpbuddy.xmlutil.XMLInput;

import java.util.List;

import org.jdom2.Element;

public class DeploymentPolicyRequest extends BaseRequest {
	private ImportCommand policyImportCommand;

	/**
	 * Requires exactly one child: more than one throws IllegalStateException, and none fails at
	 * get(0).
	 */
	private Element getExportImportElement() {
		Element requestElt = getRequestElement();
		List<Element> children = requestElt.getChildren();
		if (children.size() > 1) {
			throw new IllegalStateException("Found multiple export/import elements");
		}
		return children.get(0);
	}
	
	public void setDeploymentPolicyFile(XMLInput xmlInput) {
		policyImportCommand = new ImportCommand();
		policyImportCommand.setFile(xmlInput);
		DPConfiguration deploymentPolicyConfiguration = new DPConfiguration(xmlInput);
		setDeploymentPolicyName(deploymentPolicyConfiguration.getName());
	}

	public void setDeploymentPolicyName(String name) {
		getExportImportElement().setAttribute("deployment-policy" ,name);
	}
	
	public void setDeploymentPolicyVariablesName(String name) {
		getExportImportElement().setAttribute("deployment-policy-variables" ,name);
	}
	
	public String getDeploymentPolicyName() {
		return getExportImportElement().getAttributeValue("deployment-policy");
	}
	
	public ImportCommand getDeploymentPolicyConfigCommand() {
		return policyImportCommand;
	}
	
	/**
	 * True only after setDeploymentPolicyFile; setting just the name leaves this false.
	 */
	public boolean hasDeploymentPolicy() {
		return policyImportCommand != null;
	}
}
