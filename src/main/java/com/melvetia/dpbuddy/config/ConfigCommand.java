/*
 * Builds a DataPower management request that pushes configuration objects to a device as a
 * set-config or modify-config operation. The constructor places one operation element inside the
 * inherited request element, and the addConfiguration and addConfigureRequest methods fill it with
 * cloned object elements taken from documents or from another command. The name and type queries
 * read those children back, and execute sends the whole request through the Device and validates
 * the reply. Content has to be added before execute, which rejects a command whose operation
 * element has no child elements.
 */
package com.melvetia.dpbuddy.config;

import com.melvetia.dpbuddy.BaseRequest;
import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPCommand;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ResultResponse;
import com.melvetia.dpbuddy.xmlutil.JDomUtils;
import com.melvetia.dpbuddy.xmlutil.XMLInput;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * The command to save a set of configuration elements 
 *
 */
public class ConfigCommand extends BaseRequest implements DPCommand<ResultResponse> {
    /**
     * Each constant carries the element name used for the operation in the management namespace,
     * read when the command builds its request.
     */
    public static enum ConfigOperation {
        SET("set-config"),
        MODIFY("modify-config");
        
        private final String name;
        ConfigOperation(String name) {
            this.name = name;
        }
        public String getName() {
            return name;
        }
    };
    
    private final Log logger = LogFactory.getLog(getClass());
    private Element configOpElement;
    private final ConfigOperation operation;
    
    public ConfigCommand(ConfigOperation operation) {
        // Must be assigned before createConfigOpElement runs, because that method reads it to name
        // the element; swapping these two lines would hit a null operation.
        this.operation = operation;
        createConfigOpElement();
    }
    /**
     * Defaults to SET, so the request uses set-config.
     */
    public ConfigCommand() {
        this(ConfigOperation.SET);
    }
    
    /**
     * Counts child elements only, so text or comment nodes never make the command non-empty.
     */
    public boolean isEmpty() {
        return configOpElement.getChildren().size() == 0;
    }
    
    public void addConfiguration(XMLInput xmlSource) {
        addConfigurationDoc(xmlSource.getDocument());
    }
    
    public void addConfiguration(DPConfiguration dpConfiguration) {
        addConfigurationDoc(dpConfiguration.getDocument());        
    }
    
    private void addConfigurationDoc(Document inputConfigDoc) {
        // Only a 'configuration' child of the root with no namespace is looked up; e.g. a document
        // shaped as datapower-configuration/configuration/Domain yields the Domain element.
        Element rootConfigElement = inputConfigDoc.getRootElement().getChild("configuration");
        if (rootConfigElement == null)
            throw new DPBuddyException("You must provide 'configuration' element that contains the objects that are being configured");
        // Content is cloned so the input document keeps its own nodes, and non-element nodes such
        // as whitespace text are dropped.
        for (Object configuration : rootConfigElement.cloneContent()) {
            if (configuration instanceof Element) {
                Element configElement = (Element) configuration;
                configOpElement.addContent(configElement);
            }
        }
    }
    
    /**
     * Joins the types in child order with ', ', e.g. Domain and XMLManager give 'Domain,
     * XMLManager'; with no children the result is an empty string.
     */
    public String getConfigTypesString() {
        List<String> types = getConfigTypes();
        StringBuilder typesStr = new StringBuilder();
        for (String name : types) {
            if (typesStr.length() > 0)
                typesStr.append(", ");
            typesStr.append(name);
        }
        return typesStr.toString();        
    }
    
    /**
     * Requires exactly one configured object: zero or several throw IllegalStateException, so the
     * returned name is never ambiguous.
     */
    public String getConfigName() {
        List<String> names = getConfigNames();
        if (names.size() == 0)
            throw new IllegalStateException("No XML configuration files has been added to the Config object");
        else if (names.size() > 1)
            throw new IllegalStateException("Config object contains multiple configurations. We don't know what name to return");
        return names.get(0);
    }
    
    public List<String> getConfigNames() {
        @SuppressWarnings("unchecked")
        List<Element> configRoots = configOpElement.getChildren();
        List<String> names = new ArrayList<String>();
        for (Element config : configRoots) {
            // A missing name aborts the whole listing with DPBuddyException rather than skipping
            // that element.
            String name = config.getAttributeValue("name");
            if (name == null)
                throw new DPBuddyException("Configuration " + config.getName() + " is missing 'name' attribute. " +
                        "This attributed is required as per DataPower schema.");
            names.add(name);
        }
        return names;
    }
    

    public List<String> getConfigTypes() {
        @SuppressWarnings("unchecked")
        List<Element> configRoots = configOpElement.getChildren();
        List<String> types = new ArrayList<String>();
        for (Element config : configRoots) {
            // The type is the element's name, e.g. 'Domain'.
            types.add(config.getName());
        }
        return types;
    }

    /**
     * Adds clones of every object element of the other command, leaving that command unchanged;
     * its operation (set or modify) is not carried over.
     */
    public void addConfigureRequest(ConfigCommand conf) {
        Element fromRoot = conf.getConfigOpElement();
        for (Element elt : fromRoot.getChildren()) {
            configOpElement.addContent(elt.clone());
        }
    }
    
    private Element createConfigOpElement() {
        configOpElement = new Element(operation.getName(), "http://www.datapower.com/schemas/management");
        // Attaching to the inherited request element is what makes the added objects part of the
        // document sent by execute.
        this.getRequestElement().addContent(configOpElement);
        return configOpElement;
    }
    
    private Element getConfigOpElement() {
        return configOpElement;
    }
    @Override
    public ResultResponse execute(Device device) {
        if (isEmpty())
            throw new DPBuddyException("You must provide at least one configuration item");
        Document responseDoc = device.executeRequest(this);
        ResultResponse dpResponse = new ResultResponse(responseDoc);
        // validate is called on the parsed reply before it is returned to the caller.
        dpResponse.validate();
        return dpResponse;
    }

    /**
     * Serializes the whole inherited request document, not just the operation element.
     */
    public String toXmlString() {
        return JDomUtils.docToString(this.getDocument());
    }
}
