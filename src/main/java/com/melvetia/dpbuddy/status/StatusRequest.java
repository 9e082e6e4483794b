/*
 * Builds a get-status management request.
 */
package com.melvetia.dpbuddy.status;

import com.melvetia.dpbuddy.BaseRequest;

import org.jdom2.Element;

public class StatusRequest extends BaseRequest
{        
    public StatusRequest(String clazz)
    {        
        Element statusOp = new Element("get-status", "http://www.datapower.com/schemas/management");
        // The caller's class name selects the status queried, then the operation is added under
        // the inherited request element.
        statusOp.setAttribute("class", clazz);
        getRequestElement().addContent(statusOp);    
    }
}
