/*
 * Builds quiesce or unquiesce requests: each addObject call takes an element from addAction for
 * the stored action name, then adds the object's optional type, its name and, if given, a timeout.
 */
package com.melvetia.dpbuddy.quiesce;

import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.action.ActionCommand;

import org.jdom2.Element;

public class QuiesceUnquiesceRequest extends ActionCommand {
    private String actionName;
    public QuiesceUnquiesceRequest(String actionName) {
        this.actionName = actionName;
    }
    
    public Element addObject(DPObject dpObject, int timeout) {
        // The type and name children are built first, so the timeout is appended after them.
        Element actionElt = this.addObject(dpObject);
        Element timeoutElt = new Element("timeout").addContent(Integer.toString(timeout));
        actionElt.addContent(timeoutElt);
        
        return actionElt;
    }

    public Element addObject(DPObject dpObject) {
        Element actionElt = addAction(this.actionName);
        // Type is added only when the object has a class; otherwise the name alone identifies it.
        if (dpObject.getClazz() != null) {
            Element classElt = new Element("type").addContent(dpObject.getClazz());
            actionElt.addContent(classElt);
        }
        Element nameElt = new Element("name").addContent(dpObject.getName());
        actionElt.addContent(nameElt);
        return actionElt;
    }
}
