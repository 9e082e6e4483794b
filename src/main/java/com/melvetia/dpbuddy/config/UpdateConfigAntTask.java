/*
 * Applies field updates to every device object that matches the given patterns; the updates come
 * either as an inline HOCON string or as a path into the project's HOCON configuration. Setters
 * only record options. executeDPTask validates them, parses or looks up the updates, asks the
 * device for matching objects, logs both the objects and the updates, and builds one MODIFY
 * command with one configuration per object. Unless dry-run is set, it then sends the command,
 * hands an audit event to the handler when one is set, and saves the domain configuration if that
 * is enabled. Three helpers recursively turn the HOCON tree into XML elements.
 */
package com.melvetia.dpbuddy.config;

import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.ObjectListParser;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.audit.AuditEvent;
import com.melvetia.dpbuddy.cli.BoolOptionHandler;
import com.melvetia.dpbuddy.status.ObjectStatus;
import com.melvetia.hocon.HoconAntUtils;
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

/**
 * Ant Task for "update-config".
 * <p>Use:</p>
 * 
 * To update objects using hard-coded HOCON (single line):
 * <code>
    &lt;task -name="updateTest" -classPattern="MultiProtocolGateway"
        -updates="DoHostRewrite:on,Priority:normal"/&gt;
 * </code>
 * 
 * To update using a multi-line updates block: 
 * <code>
    &lt;task -updates="""
            DoHostRewrite: on,
            Priority: normal,
            HTTPCompression: off
        """
        -classPattern="MultiProtocolGateway" -namePattern=".*TEST.*"
    /&gt; 
 * </code>
 * 
 * To update using a dpbuddy.conf configuration element:
 * In dpbuddy.conf define:
 * 
 * update1 {
 *     DoHostRewrite: on
 *     Priority: normal
 *     HTTPCompression: off
 * }
 * 
 * <code>
 *   &lt;task -classPattern="MultiProtocolGateway" -namePattern=".*TEST.*"
 *        -updateConfPath="update1"/&gt;
 * </code>
 * 
 * Objects in the configuration become nested elements; objects inside a list
 * share a single parent element named after the list key, primitive list items
 * become repeated elements.
 */
public class UpdateConfigAntTask extends BaseDPBuddyTask {

  /**
   * Raw comma-delimited text, read by the base task only through the getDomainPatterns override.
   */
  private String domainPatternsString;

  public UpdateConfigAntTask() {  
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
   * Include patterns accumulate across repeated -objects values and receive the
   * namePattern/classPattern pair in executeDPTask; exclude patterns come only from -exclude.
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

  @Option(name = "-updates", usage = "Elements to modify in HOCON format, e.g., "
      + "DoHostRewrite:on, Priority: normal, HTTPCompression: off. "
      + "Elements must match the DataPower schema, see the corresponding "
      + "Modify type definition in xml-mgmt.xsd")
  public void setUpdates(String hoconStr) {
    // Stored as raw text and parsed only in executeDPTask, and only when updateConfPath is unset.
    this.hoconStr = hoconStr;
  }

  @Option(name = "-updateConfPath", aliases = {"-confPath", "-cp"}, 
      usage = "Name (path) of the configuration object defined in dpbuddy.conf, "
          + "same rules as for 'updates'.")
  public void setUpdateConfPath(String updateConfPath) {
    // Takes precedence over -updates when both are given; the inline string is then ignored.
    this.updateConfPath = updateConfPath;
  }

  /**
   * A dry run still queries the device and builds the full command; only sending, auditing and
   * saving are skipped.
   */
  private boolean isDryRun = false;
  @Option(name = "-dryRun", handler = BoolOptionHandler.class, 
      usage = "Do not update anything, just print the matched objects.")
  public void setDryRun(boolean isDryRun) {
    this.isDryRun = isDryRun;
  }
  
  private boolean isMatchObjects = false;
  @Option(name = "-matchObjects", handler = BoolOptionHandler.class, 
      usage = "At least one object must match provided object classes/names. Defaults to false.")
  public void setMatchObjects(boolean isMatchObjects) {
    this.isMatchObjects = isMatchObjects;
  }
  
  
  private String namePattern;
  private String classPattern;
  private String hoconStr;
  private String updateConfPath;


  @Override
  public void executeDPTask() throws BuildException {
    
    if (namePattern == null && classPattern == null && objects.isEmpty()) {
      throw new BuildException("You must provide namePattern or "
          + "classPattern or 'objects'");
    }
    // The dry-run notice is logged before the updates check, so it appears even when that check
    // then fails.
    if (isDryRun) {
      logger.info("Executing 'updateConfig' in 'dry-run' mode, no changes will be made");
    }
    if (updateConfPath == null && hoconStr == null) {
      throw new BuildException("You must provide 'updates' or 'updateConfPath'");
    }
    Config modifications = null;
    // getConfig follows a dotted path in the project's config and throws a ConfigException if the
    // path is missing or does not hold an object, so an update given as a bare value cannot come
    // from here.
    if (updateConfPath != null) {
      modifications = HoconAntUtils.getConfig(getProject()).getConfig(updateConfPath);
    }
    else if (hoconStr != null) {
      logger.info("Parsing the following HOCON string:\n" + hoconStr);
      // "DoHostRewrite:on,Priority:normal" parses to an object with two string keys; resolve()
      // then replaces any ${...} substitutions and fails on one it cannot resolve, before the
      // device is queried.
      modifications = ConfigFactory.parseString(hoconStr);
      modifications = modifications.resolve();
    }

    // Either pattern may be null; the pair becomes one more include entry next to any parsed
    // -objects entries.
    if (namePattern != null || classPattern != null) {
      objects.add(new DPObject(classPattern, namePattern));
    }

    logger.info("Querying the device to determine what objects to modify");
    Set<ObjectStatus> objectsToModify = getDevice().fetchObjects(objects, excludeObjects, isMatchObjects);
    // No match ends the task quietly, in dry-run mode too, without building or sending anything.
    if (objectsToModify.size() == 0) {
      logger.info("No matching objects found.");
      return;
    }
    ConfigCommand.ConfigOperation op = ConfigCommand.ConfigOperation.MODIFY;
    ConfigCommand configCommand = new ConfigCommand(op);
    
    logger.info(String.format("The following objects will be updated:\n%s", 
        DPObject.objectListToString(objectsToModify)));
    logger.info("The following configuration elements will be updated:\n" + 
        HoconUtils.configToString(modifications));
    // Each object gets its own configuration built from the same modifications, and all of them go
    // into one MODIFY command.
    for (ObjectStatus dpObj : objectsToModify) {
      DPConfiguration dpConfiguration = buildDpConfiguration(dpObj.getClazz(), dpObj.getName(), modifications);
      configCommand.addConfiguration(dpConfiguration);
    }

    if (configCommand.isEmpty()) {
      throw new BuildException("Invalid config");
    }
    // Sending comes before the audit event and the save, so if executeRequest throws, neither
    // later step runs.
    if (! isDryRun) {
      executeRequest(configCommand);
      AuditEvent auditEvent = createAuditEvent("updateConfig");
      auditEvent.setObjects(objectsToModify);
      if (auditEventHandler != null) {
          auditEventHandler.handleAuditEvent(auditEvent, getDevice());
      }
      
      saveDomainConfigIfEnabled();
    }
  }
  
  /**
   * For class "Gateway", name "gw1" and updates "DoHostRewrite:on,Priority:normal" this yields
   * <Gateway name="gw1"> holding <DoHostRewrite>on</DoHostRewrite> and
   * <Priority>normal</Priority>, in the order the entry set returns them.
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

  private void addHoconConfigValToElement(Element parentElt, String hoconKey,
      ConfigValue configVal)  {
    // A HOCON null, e.g. Priority: null, becomes an empty <Priority/> element with no text.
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
      // For Hosts: [a, b] the loop adds two sibling <Hosts> elements to parentElt; for Hosts: [{X:
      // 1}, {Y: 2}] it adds one <Hosts> holding <X>1</X> and <Y>2</Y>, since both objects write
      // into the same wrapper.
      ConfigList configValues = (ConfigList) configVal;
      Element commonParentForObjectsInList = null;
      for (ConfigValue listItemVal : configValues) {
        if (listItemVal.valueType() == ConfigValueType.OBJECT) {
          // The wrapper is made lazily, so a list of only primitives gets no empty wrapper; in a
          // mixed list it is placed where the first object item appears.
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
    // unwrapped() gives the plain Java value, so the unquoted HOCON string on becomes text on and
    // the number 5 becomes text 5.
    String val = configVal.unwrapped().toString();
    Element nameValElt = new Element(hoconKey);
    nameValElt.setText(val);
    parentElt.addContent(nameValElt);
  }

}
