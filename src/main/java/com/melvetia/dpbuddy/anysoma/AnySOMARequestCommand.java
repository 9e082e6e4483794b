/*
 * Wraps an already prepared XML management document in a BaseRequest and sends it to a Device. The
 * reply decides the response type. When any dp:result element is present, the reply becomes a
 * ResultResponse that is validated inside execute. Otherwise a plain BaseResponse is returned with
 * no check.
 */
package com.melvetia.dpbuddy.anysoma;

import com.melvetia.dpbuddy.BaseRequest;
import com.melvetia.dpbuddy.BaseResponse;
import com.melvetia.dpbuddy.DPCommand;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ResultResponse;
import com.melvetia.dpbuddy.xmlutil.JDomUtils;
import com.melvetia.dpbuddy.xmlutil.XMLInput;

import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * A command that allows to run an arbitrary XML management request.
 * If the response contains a 'dp:result' element, it is validated.
 */
public class AnySOMARequestCommand implements DPCommand<BaseResponse>
{
    private BaseRequest request = new BaseRequest();
    
    public AnySOMARequestCommand(XMLInput xml) 
    {
        request.setDocument(xml.getDocument());
    }

    @Override
    public BaseResponse execute(Device device) 
    {
        BaseResponse response = null;
        Document responseDoc = device.executeRequest(request);
        
        // The '//' path matches a dp:result at any depth, not just directly under the root.
        List<Element> elts = JDomUtils.findDPElements(responseDoc, "//dp:result");
        if (elts.size() > 0)
        {
            ResultResponse resultResponse = new ResultResponse(responseDoc);
            // Validation runs here, before the response reaches the caller.
            resultResponse.validate();
            response = resultResponse;
        }
        else
        {
            response = new BaseResponse(responseDoc);
        }
        
        return response;
    }
    
    /**
     * The name comes from the request document, so it is available before execute is called.
     */
    public String getRequestName()
    { return request.getDisplayName(); }
    
    @Override
    public String toString()
    { return request.toString(); }

}
