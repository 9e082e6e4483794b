/*
 * Keeps command definitions keyed by name without regard to case, so that lookups match any
 * capitalisation, and builds the comma-separated list of supported commands shown to users.
 */
package com.melvetia.dpbuddy.cli;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * Container holding CLI command definitions.
 */
public class CliCommandDefContainer {

    /**
     * Because the map ignores case, "Deploy" and "deploy" share one entry. A later add replaces
     * the stored definition but keeps the first key spelling.
     */
    private Map<String, CliCommandDef> commandMap = new TreeMap<String, CliCommandDef>(String.CASE_INSENSITIVE_ORDER);

    public void add(CliCommandDef cmdDef) {
        commandMap.put(cmdDef.getName(), cmdDef);
    }

    public void add(String name, BaseDPBuddyTask antTask) {
        add(new CliCommandDef(name, antTask));
    }

    /**
     * Any capitalisation finds the entry; an unknown name returns null.
     */
    public CliCommandDef get(String name) {
        return commandMap.get(name);
    }


    public String getSupportedCommandStrList() {
        Set<String> cmds = commandMap.keySet();
        List<String> sortedCmds = new ArrayList<String>(cmds);
        // This re-sorts by natural, case-sensitive order, so capitalised names come first. For
        // example, "Zip" is listed before "apply".
        Collections.sort(sortedCmds);
        String cmdStrList = StringUtils.join(sortedCmds, ", ");

        return cmdStrList;
    }

}
