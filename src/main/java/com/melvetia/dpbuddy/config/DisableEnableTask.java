/*
 * Sets the admin state of matched device objects to enabled or disabled, choosing the value from
 * the task name. The option setters only record patterns and flags. executeDPTask then checks that
 * some selection was given, asks the device for the matching objects and builds one MODIFY command
 * holding one configuration per object. It sends that command, hands an audit event to the handler
 * if one is set, and saves the domain configuration if that is enabled. A fixed one-key HOCON
 * config is turned into XML by three helpers that walk its tree recursively.
 */
package com.melvetia.dpbuddy.config;

import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.ObjectListParser;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.audit.AuditEvent;
import com.melvetia.dpbuddy.cli.BoolOptionHandler;
import com.melvetia.dpbuddy.status.ObjectStatus;
import com.melvetia.util.HoconUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.jdom2.Element;
import org.kohsuke.args4j.Option;

public class DisableEnableTask extends BaseDPBuddyTask {
  
  /**
   * Kept as the raw comma-delimited text and given to the base task only through the
   * getDomainPatterns override.
   */
  private String domainPatternsString;
    
  public DisableEnableTask() {  
    isValidateAttr = true;
  }

  @Option(name = "-domainPatterns", aliases = {"-domains"}, 
      usage = "Comma-delimited list of regular expression patterns defining what domains "
          + "to apply the command to. Use '.*' for all domains except the default. Use '.*,default' to include the default.")
  public void setDomainPatterns(String domainPatterns) {
    this.domainPatternsString = domainPatterns;
  }

  @Override
  protected String getDomainPatterns() {
    return this.domainPatternsString;
  }

  /**
   * Every -objects value appends to the include patterns, and executeDPTask also adds the
   * namePattern/classPattern pair here; exclude patterns come only from -exclude.
   */
  private final List<DPObject> objects = new ArrayList<>();
  private final List<DPObject> excludeObjects = new ArrayList<>();

  @Option(name = "-namePattern", aliases = {"-name"}, usage = "Regular expression defining what objects to modify")
  public void setNamePattern(String namePattern) {
    this.namePattern = namePattern;
  }

  @Option(name = "-classPattern", aliases = {"-class"}, usage = "Regular expression defining what classes (types) to modify.")
  public void setClassPattern(String classPattern) {
    this.classPattern = classPattern;
  }
  
  @Option(name = "-objects", 
      usage = "Comma-delimited list of object patterns to update in the "
          + "format 'classPatter:namePattern, classPatter:namePattern'.")
  public void setObjects(String includeObjectsList) {
    List<DPObject> objs = ObjectListParser.parsePatternList(includeObjectsList);
    objects.addAll(objs);
  }
  
  @Option(name = "-exclude", 
      usage = "Comma-delimited list of object patterns to exclude in the "
          + "format 'classPatter:namePattern, classPatter:namePattern'.")
  public void setExclude(String excludeObjectsList) {
    List<DPObject> objs = ObjectListParser.parsePatternList(excludeObjectsList);
    excludeObjects.addAll(objs);
  }

  /**
   * Passed unchanged to fetchObjects together with both pattern lists.
   */
  private boolean isMatchObjects = false;
  @Option(name = "-matchObjects", handler = BoolOptionHandler.class, 
      usage = "At least one object must match provided object classes/names. Defaults to false.")
  public void setMatchObjects(boolean isMatchObjects) {
    this.isMatchObjects = isMatchObjects;
  }
  
  
  private String namePattern;
  private String classPattern;


  @Override
  public void executeDPTask() throws BuildException {
    
    // Exclude patterns alone are not enough: at least one include source must be set, otherwise
    // the task fails before contacting the device.
    if (namePattern == null && classPattern == null && objects.isEmpty()) {
      throw new BuildException("You must provide namePattern or "
          + "classPattern or 'objects'");
    }
    String hoconStr = "mAdminState:";
    String action = "enabled";
    // The test is a case-insensitive substring match, so a task named "dpDisable" yields
    // "mAdminState:disabled", while any name without "disable" yields "mAdminState:enabled".
    if (getTaskName().toLowerCase().contains("disable")) {
      action = "disabled";
    }
    hoconStr += action;
    Config modifications = ConfigFactory.parseString(hoconStr);
    modifications = modifications.resolve();

    // Either pattern may be null here; the pair is added as one more include entry alongside any
    // parsed -objects entries.
    if (namePattern != null || classPattern != null) {
      objects.add(new DPObject(classPattern, namePattern));
    }

    logger.info("Querying the device to determine what objects to modify");
    Set<ObjectStatus> objectsToModify = getDevice().fetchObjects(objects, excludeObjects, isMatchObjects);
    // With nothing matched the task returns quietly: no request is sent, no audit event is raised
    // and nothing is saved.
    if (objectsToModify.size() == 0) {
      logger.info("No matching objects found.");
      return;
    }
    ConfigCommand.ConfigOperation op = ConfigCommand.ConfigOperation.MODIFY;
    ConfigCommand configCommand = new ConfigCommand(op);
    
    logger.info(String.format("The following objects will be %s:\n%s", 
        action, DPObject.objectListToString(objectsToModify)));

    // Every matched object gets its own configuration built from the same modifications, and all
    // of them go into the single MODIFY command.
    for (ObjectStatus dpObj : objectsToModify) {
      DPConfiguration dpConfiguration = buildDpConfiguration(dpObj.getClazz(), dpObj.getName(), modifications);
      configCommand.addConfiguration(dpConfiguration);
    }

    if (configCommand.isEmpty()) {
      throw new BuildException("Invalid config");
    }
    // The request is sent before the audit event and the save, so if executeRequest throws,
    // neither of the later steps runs.
    executeRequest(configCommand);
    AuditEvent auditEvent = createAuditEvent("updateConfig");
    auditEvent.setObjects(objectsToModify);
    if (auditEventHandler != null) {
      auditEventHandler.handleAuditEvent(auditEvent, getDevice());
    }
    
    saveDomainConfigIfEnabled();

  }
  
  /**
   * Wraps the HOCON entries in an element named after the object's class; for class "Gateway" and
   * name "gw1" the result is <Gateway name="gw1"><mAdminState>disabled</mAdminState></Gateway>.
   */
  private DPConfiguration buildDpConfiguration(String clazz, String objectName, Config hoconModifications) {
    Element classNameElt = new Element(clazz);
    classNameElt.setAttribute("name", objectName);
    addHoconEntriesToElement(classNameElt, hoconModifications.root());

    DPConfiguration dpConfiguration = new DPConfiguration();
    dpConfiguration.addElement(classNameElt);
    return dpConfiguration;
  }

  private void addHoconEntriesToElement(Element parentElt,
      ConfigObject hoconObject) {
    Set<Map.Entry<String, ConfigValue>> rootEntries = hoconObject.entrySet();
    for (Map.Entry<String, ConfigValue> entry : rootEntries) {
      ConfigValue configVal = entry.getValue();
      addHoconConfigValToElement(parentElt, entry.getKey(), configVal);
    }
  }

  /**
   * Picks the mapping by value type: a null becomes an empty element named after the key, an
   * object becomes a nested element filled recursively, a list is expanded item by item, and a
   * primitive becomes a text element; any other type adds nothing.
   */
  private void addHoconConfigValToElement(Element parentElt, String hoconKey,
      ConfigValue configVal)  {
    if (HoconUtils.isNull(configVal)) {
      Element nameValElt = new Element(hoconKey);
      parentElt.addContent(nameValElt);
    }
    else if (configVal.valueType() == ConfigValueType.OBJECT) {
      ConfigObject configObj = (ConfigObject) configVal;
      Element newParentElt = new Element(hoconKey);
      addHoconEntriesToElement(newParentElt, configObj);
      parentElt.addContent(newParentElt);
    }
    else if (configVal.valueType() == ConfigValueType.LIST) {
      ConfigList configValues = (ConfigList) configVal;
      // Created on the first object item only, so all object items in a list share one wrapper and
      // a list of primitives gets none; primitive items are added straight to parentElt as
      // repeated elements named after the key.
      Element commonParentForObjectsInList = null;
      for (ConfigValue listItemVal : configValues) {
        if (listItemVal.valueType() == ConfigValueType.OBJECT) {
          if (commonParentForObjectsInList == null) {
            commonParentForObjectsInList = new Element(hoconKey); 
            parentElt.addContent(commonParentForObjectsInList);
          }
          addHoconEntriesToElement(commonParentForObjectsInList, (ConfigObject)listItemVal);
        }
        else if (HoconUtils.isPrimitiveType(listItemVal)) {
          addPrimitiveValToElement(parentElt, hoconKey, listItemVal);
        }
      }
    }
    else if (HoconUtils.isPrimitiveType(configVal)) {
      addPrimitiveValToElement(parentElt, hoconKey, configVal);
    }
  }

  private void addPrimitiveValToElement(Element parentElt, String hoconKey,
      ConfigValue configVal) {
    // unwrapped() gives the plain Java value, so the string "disabled" becomes text disabled and a
    // number 5 becomes text 5.
    String val = configVal.unwrapped().toString();
    Element nameValElt = new Element(hoconKey);
    nameValElt.setText(val);
    parentElt.addContent(nameValElt);
  }

}
