package com.melvetia.dpbuddy.client;

import com.melvetia.dpbuddy.xmlutil.JDomUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Document;
import org.jdom2.Element;

public class SOAPUtil
{

	private static Log logger = LogFactory.getLog( SOAPUtil.class );

	/**
	 * Extracts the SOAP Fault message from the XML Management response
	 *
	 * @param doc XML Management response from the device
	 * @return SOAP Fault reason (error message) or null if none found
	 */
	public static String extractSOAPFaultReason( Document doc )
    {
        String faultReason = null;
        // When several faultstring elements exist, only the first is used.
        List<Element> faultNodes = JDomUtils.findDPElements( doc, "//faultstring" );
        if ( faultNodes.size() > 0 ) {
            Element faultReasonNode = faultNodes.get( 0 );
            faultReason = faultReasonNode.getText();
        }
		// A dp:result replaces any faultstring, but only when exactly one exists and its text
		// contains "failure". Several result elements are ignored.
		List<Element> resultElts = JDomUtils.findDPElements( doc, "//dp:result" );
		if ( resultElts.size() == 1 ) {
			String resultText = resultElts.get( 0 ).getText();
			if ( resultText.contains( "failure" ) ) {
				faultReason = resultText;
			}
		}
        return faultReason;
    }

}
