/*
 * Parses a device response into one ResultResponseItem per dp:result element, numbered in document
 * order, and turns failed items into exceptions. The index on each item ties it to the request
 * action at the same position, and validate(List, String) uses that index to name the failed
 * action. validate() throws on the first unsuccessful item, while the list-based validate gathers
 * every failure that is not ignored into one message.
 */
package com.melvetia.dpbuddy;

import com.melvetia.dpbuddy.action.InvalidActionException;
import com.melvetia.dpbuddy.xmlutil.JDomUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;

public class ResultResponse extends BaseResponse
{
    /**
     * This initial empty list is replaced in the constructor once super has run.
     */
    private List<ResultResponseItem> results = new ArrayList<>();

    public ResultResponse(Document doc)
    {
        super(doc);
        results = extractResults(doc);
    }

    private List<ResultResponseItem> extractResults(Document doc)
    {
        List<ResultResponseItem> results = new ArrayList<>();
        List<Element> resultElts = getRequiredResponseElements("dp:result");
        int i = 0;
        for (Element resultElt : resultElts)
        {
            results.add(new ResultResponseItem(resultElt, i));
            i++;
        }
        return results;
    }

    /**
     * Uses the item's log events as the message and falls back to its status plus the full
     * response text from toString when they are null or empty.
     */
    public void validate()
    {
        for (ResultResponseItem resultItem : results)
        {
            if (!resultItem.isSuccess())
            {
                String errMsg;
                if (resultItem.getLogEventsStr() != null && resultItem.getLogEventsStr().length() > 0)
                {
                    errMsg = "Request failed with the following information:\n" + resultItem.getLogEventsStr();
                }
                else
                {
                    errMsg = "Request failed with the status '" + resultItem.getStatus() + "'. Full response from the device:\n" + toString();
                }
                throw new DPBuddyException(errMsg);
            }
        }
    }

    public List<ResultResponseItem> getResultItems() {
        return results;
    }

    /**
     * A failed item is skipped only when the pattern occurs in its log-event text ignoring case.
     * For example, "already exists" ignores an error reading "Object already exists". A null
     * pattern ignores nothing.
     */
    public List<ResultResponseItem> getErrorResultItems(String ignoreErrorPattern) {
        List<ResultResponseItem> errors = new ArrayList<>();
        for (ResultResponseItem resultItem : results)
        {
            if (!resultItem.isSuccess())
            {
                String errorMessage = resultItem.getLogEventsStr();
                if (ignoreErrorPattern != null && errorMessage != null && StringUtils.containsIgnoreCase(errorMessage, ignoreErrorPattern))
                {
                    // error matches the specified error pattern, skipping it
                    continue;
                }
                errors.add(resultItem);
            }
        }
        return errors;
    }

    public List<ResultResponseItem> getErrorResultItems() {
        return getErrorResultItems(null);
    }

    public void validate(Element actionElt, String ignoreErrorPattern) {
        List<Element> actionElts = new ArrayList<>();
        actionElts.add(actionElt);
        validate(actionElts, ignoreErrorPattern);
    }

    /**
     * actionElts must hold an element at every index of a failing item, in request order, or get
     * throws IndexOutOfBoundsException. If the combined message contains "invalid action" in any
     * case, InvalidActionException is thrown instead of DPBuddyException.
     */
    public void validate(List<Element> actionElts, String ignoreErrorPattern) {

        StringBuilder errorMsgBuf = new StringBuilder();
        List<ResultResponseItem> responseErrorItems = getErrorResultItems(ignoreErrorPattern);
        for (ResultResponseItem errorItem : responseErrorItems) {
            errorMsgBuf.append(String.format("Action %s failed", JDomUtils.elementWithClidrenToFunctionString(actionElts.get(errorItem.getIndex()))));
            if (errorItem.getLogEventsStr() != null) {
                errorMsgBuf.append(" with the error: ").append(errorItem.getLogEventsStr());
            }
            errorMsgBuf.append("\n");
        }
        if (errorMsgBuf.length() > 0) {
            if (StringUtils.containsIgnoreCase(errorMsgBuf.toString(), "invalid action")) {
                throw new InvalidActionException("Request failed:\n" + errorMsgBuf.toString());
            } else {
                throw new DPBuddyException("Request failed:\n" + errorMsgBuf.toString());
            }
        }

    }

}
