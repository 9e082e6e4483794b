package com.melvetia.dpbuddy.cryptoreport;

import com.melvetia.dpbuddy.BaseRequest;
import com.melvetia.dpbuddy.BaseResponse;
import com.melvetia.dpbuddy.DPCommand;
import com.melvetia.dpbuddy.DPRequest;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.xmlutil.JDomUtils;
import com.melvetia.secshared.cert.Cert;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Command to fetch cryptographic details of the crypto object installed on DataPower appliance.
 */
public class DPViewCertDetailsCommand implements DPCommand<Cert>
{
  private boolean ignoreErrors = false;
  private static final String ROOT_ELT_NAME = "do-view-certificate-details";

  private final BaseRequest request;
  private final String objName;

  DPViewCertDetailsCommand(String certObjName)
  {
    this.objName = certObjName;
    request = createRequest(certObjName);
  }

  private BaseRequest createRequest(String certObjName)
  {
    BaseRequest request = new BaseRequest("do-view-certificate-details");
    Element root = request.getRequestChild(ROOT_ELT_NAME);
    Element certObjElt = new Element("certificate-object", "http://www.datapower.com/schemas/management");
    certObjElt.setText(certObjName);
    root.addContent(certObjElt);
    return request;
  }

  public void setIgnoreErrors(boolean ignoreErrors)
  {
    this.ignoreErrors = ignoreErrors;
  }

  public boolean isIgnoreErrors()
  {
    return ignoreErrors;
  }

  @Override
  public Cert execute(Device device)
  {
    Document responseDoc = device.executeRequest(request);
    BaseResponse dpResponse = new BaseResponse(responseDoc);
    Cert cert = certFromDP(dpResponse.getResponseRootElement());
    // The location uses the name that was requested, while the Cert is named from the response.
    cert.addLocation(CryptoCommandUtils.createLocationForObject(device, objName));
    return cert;
  }

  private static Cert certFromDP(Element certElt)
  {
    String certDetailsEltName = "CertificateDetails";
    String objEltName = "CertificateObject";

    // Both elements are required, so a response lacking either fails in findRequiredElement rather
    // than yielding a partial Cert.
    Element detailsElt = JDomUtils.findRequiredElement(certElt, certDetailsEltName);
    String certName = JDomUtils.findRequiredElement(certElt, objEltName).getTextTrim();
    return Cert.fromPem(certName, detailsElt.getChildText("Base64"));
  }

  public DPRequest getRequest()
  {
    return request;
  }

  @Override
  public String toString()
  {
    return request.toString();
  }

}
