package com.melvetia.dpbuddy.cert;

import com.melvetia.dpbuddy.BaseRequest;
import com.melvetia.dpbuddy.BaseResponse;
import com.melvetia.dpbuddy.DPCommand;
import com.melvetia.dpbuddy.DPRequest;
import com.melvetia.dpbuddy.Device;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Command for viewing the certificate details.
 */
public class ViewCertDetailsCommand implements DPCommand<CertDetails>{

	private boolean ignoreErrors = false;

	public final static String ROOT_ELT_NAME = "do-view-certificate-details";

	private final BaseRequest request;

	/**
	 * @param certObjName
	 *            The name of the certificate object to view
	 */
	public ViewCertDetailsCommand(String certObjName) {
		// The request is built once, so every execute call sends the same request.
		this.request = createRequest(certObjName);
	}

	private BaseRequest createRequest(String certObjName) {
		BaseRequest request = new BaseRequest(ROOT_ELT_NAME);
		Element root = request.getRequestChild(ROOT_ELT_NAME);
		// The element must be in the DataPower management namespace. Its text names the
		// certificate object to view.
		Element certObjElt = new Element("certificate-object", "http://www.datapower.com/schemas/management");
		certObjElt.setText(certObjName);
		root.addContent(certObjElt);
		return request;
	}
	
	/**
	 * Sets the flag for ignoring non-successful responses sent by the DP.
	 * 
	 * @param ignoreErrors
	 *            True to ignore errors
	 */
	public void setIgnoreErrors(boolean ignoreErrors) {
		this.ignoreErrors = ignoreErrors;
	}

	public boolean isIgnoreErrors() {
		return ignoreErrors;
	}
	
	/* (non-Javadoc)
	 * @see com.melvetia.dpbuddy.DPCommand#execute(com.melvetia.dpbuddy.Device)
	 */
	@Override
	public CertDetails execute(Device device) {
		Document responseDoc = device.executeRequest(request);
		BaseResponse dpResponse = new BaseResponse(responseDoc);
		// fromDP looks up CertificateDetails and CertificateObject under this root element.
		CertDetails certDetails = CertDetails.fromDP(dpResponse.getResponseRootElement());
		return certDetails;
	}

	public DPRequest getRequest() {
		return request;
	}
	
	@Override
	public String toString() {
		return request.toString();
	}

}
