/*
 * Passes a JDOM response document unchanged to BaseResponse.
 */
package com.melvetia.dpbuddy.cryptoreport;

import com.melvetia.dpbuddy.BaseResponse;

import org.jdom2.Document;

public class ViewCertResponse extends BaseResponse {
    public ViewCertResponse(Document doc) {
        super(doc);
    }
}
