package com.melvetia.dpbuddy.cert;

import com.melvetia.dpbuddy.BaseResponse;

import org.jdom2.Document;

/**
 * Encapsulates the response from the do-view-certificate-details.
 * 
 */
public class ViewCertResponse extends BaseResponse {

	/**
	 * Adds nothing to BaseResponse and simply wraps the given document.
	 */
	public ViewCertResponse(Document doc) {
		super(doc);		
	}
}
