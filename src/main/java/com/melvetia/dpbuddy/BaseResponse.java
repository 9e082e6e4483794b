package com.melvetia.dpbuddy;

import com.melvetia.dpbuddy.xmlutil.JDomUtils;

import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Base class for classes representing various responses from DataPower
 * devices. Most of these response are very specific to the underlying
 * commands...
 */
public class BaseResponse implements DPResponse {
	protected Document doc;

	public BaseResponse(Document doc) {
		this.doc = doc;
	}

	@Override
	public Document getXMLDocument() {
		return doc;
	}

	protected List<Element> getRequiredResponseElements(String eltName) {
		List<Element> elts = getResponseElements(eltName);
		if (elts.size() == 0) {
			throw new DPBuddyException(
					"Received invalid response from the device. "
							+ "The response has to contain at least one '%s' element. "
							+ "Please check the device logs. " + "XML of the response:\n%s",
					eltName, toString());
		}
		return elts;
	}

	protected List<Element> getResponseElements(String eltName) {
		List<Element> elts = JDomUtils.findDPElements(doc, "//" + eltName);
		return elts;
	}

	/**
	 * Get the element that contains the meat of the response. For instance, in
	 * this response <code>
	 *  &lt;S:Body&gt;
	 *   &lt;env:Response&gt;
	 *    &lt;env:Status&gt;OK&lt;/env:Status&gt;
	 *     &lt;mgmt:GetFileStoreInfoResponse version="1.0.0"&gt;
	 *     ....
	 *     </mgmt:GetFileStoreInfoResponse&gt;
	 *   &lt;/env:Response&gt;
	 *  &lt;/S:Body&gt;  
	 *  </code> <code>getResponseRootElement</code> will return
	 * the <code>mgmt:GetFileStoreInfoResponse</code> element. If on the other
	 * has, the response looks like: <code>
	 *  &lt;env:Fault&gt;
	 *   &lt;env:Code&gt;
	 *    &lt;env:Value&gt;env:Sender&lt;/env:Value&gt;
	 *     &lt;env:Subcode&gt;
	 *      &lt;env:Value&gt;mgmt-request-error&lt;/env:Value&gt;
	 *     &lt;/env:Subcode&gt;
	 *   &lt;/env:Code&gt;
	 *   &lt;env:Reason&gt;
	 *    &lt;env:Text&gt;SOMA Management Interface Failed&lt;/env:Text&gt;
	 *   &lt;/env:Reason&gt;
	 *   &lt;env:Detail&gt;
	 *    &lt;mgmt-exception&gt;
	 *     &lt;code&gt;0xf1220010&lt;/code&gt;
	 *    &lt;message&gt;invalid attribute &amp;quot;version=&amp;quot;1.0.0&amp;quot;&amp;quot; in node &amp;quot;request&amp;quot;&lt;/message&gt;
	 *    &lt;/mgmt-exception&gt;
	 *   &lt;/env:Detail&gt;
	 *  &lt;/env:Fault&gt;
	 *  </code> <code>getResponseRootElement</code> will return the
	 * <code>env:Fault</code> element.
	 */
	public Element getResponseRootElement() {
		Element body = JDomUtils.getSingleChild(doc.getRootElement());
		return JDomUtils.getSingleChild(body);
	}

	protected String logEventsToStr(Element logElt) {
		List<Element> logEvents = JDomUtils.getChildrenInAnyNamespace(logElt, "log-event");
		StringBuilder buf = new StringBuilder();
		for (Element logEvent : logEvents) {
			buf.append("\t" + logEvent.getTextTrim() + "\n");
		}
		return buf.toString();
	}

	@Override
	public String toString() {
		return JDomUtils.docToString(doc);
	}
}
