package com.melvetia.dpbuddy;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ObjectListParser {
    /**
     * Parses comma-separated "class:name" entries. Blank parts become null, e.g. "XSLProxy:foo,
     * :bar" gives (XSLProxy, "(?i)foo") and (null, "(?i)bar"). Empty entries between commas are
     * dropped, and so are entries still holding a ${...} reference: on the command line args4j
     * hands the setter the raw value before Ant calls it again with the resolved one.
     */
    public static List<DPObject> parsePatternList(String patternList)
    {
        List<DPObject> objects = new ArrayList<>();
        String[] elementsWithColons = StringUtils.split(patternList, ',');
        for (String elementWithColon  : elementsWithColons)
        {
            if (elementWithColon.contains("${"))
                continue;
            String[] classAndName = StringUtils.splitPreserveAllTokens(elementWithColon.trim(), ':');
            String className = null;
            String objectName = null;
            // A whitespace-only entry trims to "", which splits into an empty array, so it is
            // skipped.
            if (classAndName.length > 0)
            {
                if (classAndName.length == 1)
                {
                    if (StringUtils.isNotBlank(classAndName[0]))
                    {
                        className = classAndName[0].trim();
                    }
                }
                else if (classAndName.length == 2)
                {
                    if (StringUtils.isNotBlank(classAndName[0]))
                    {
                        className = classAndName[0].trim();
                    }
                    if (StringUtils.isNotBlank(classAndName[1]))
                    {
                        objectName = classAndName[1].trim();
                    }
                }
                else
                {
                    throw new DPBuddyException("Invalid token '%s' containing multiple ':', only one ':' separator is allowed", elementWithColon);
                }
                if (objectName != null) {
                    // A name that starts with "(" is left exactly as given, so no case-insensitive
                    // flag is added to it.
                    if (!objectName.startsWith("(")) {
                        // object name can be treated as a regex,
                        // prepend a (?i) modifier to make it case insensitive if
                        // it's not already a regex
                        objectName = "(?i)" + objectName;
                    }
                }
                objects.add(new DPObject(className, objectName));
            }
        }
        return objects;
    }
}
