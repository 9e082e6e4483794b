/*
 * Ant task that runs a DataPower action given either by name or as nested XML. Ant's
 * dynamic-element support collects the nested elements and text into an XMLFragment while the
 * build file is parsed. executeDPTask then builds an ActionCommand from the name or the fragment,
 * runs it against the device and finally calls saveDomainConfigIfEnabled.
 */
package com.melvetia.dpbuddy.action;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.xmlutil.XMLInput;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DynamicElementNS;
import org.apache.tools.ant.util.XMLFragment;
import org.kohsuke.args4j.Option;

public class ActionAntTask extends BaseDPBuddyTask implements DynamicElementNS {

    private String actionName;
    private XMLFragment xmlFragment = new XMLFragment();
    
    public ActionAntTask() {
    }

    @Option(name = "-name", usage = "Name of SOMA action as per the DataPower XML schema.")
    public void setName(String actionName) {
        this.actionName = actionName;
    }
    
    @Override
    public Object createDynamicElement(String uri, String name, String qName) {
        // Binds the fragment to this task's project before it creates each nested element.
        xmlFragment.setProject(getProject());
        return xmlFragment.createDynamicElement(uri, name, qName);
    }

    public void addText(String s) {
        xmlFragment.setProject(getProject());
        xmlFragment.addText(s);
    }

    @Override
    public void executeDPTask() throws BuildException {
        
        // The name is required only when no nested XML was given.
        if (!xmlFragment.getFragment().hasChildNodes()) {
            validator.validateRequired(actionName, "actionName", 
                "Name of the action - this is the name of the nested XML element inside do-action");
        }
        validator.throwIfErrors();

        ActionCommand actionCommand = null;
        // When both are present the name takes precedence and the nested XML is ignored.
        if (actionName != null) {
            actionCommand = new ActionCommand(actionName);
        }
        else {
            if (!xmlFragment.getFragment().hasChildNodes()) {
                throw new BuildException("You must specify either action name or nested XML");
            }
            actionCommand = new ActionCommand(new XMLInput(xmlFragment.getFragment()));
            
        }
        logger.info(String.format("Executing action '%s' ...", actionCommand.getActionName()));
        try {
            actionCommand.execute(getDevice());
        }
        catch (DPBuddyException e) {
            e.setRollback(true);
            throw e;
        }
        saveDomainConfigIfEnabled();
    }

    
    @Override
    protected Boolean isValidateIfNotSet() {
      return true;
    }

}
