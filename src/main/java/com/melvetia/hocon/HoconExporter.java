package com.melvetia.hocon;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigUtil;
import com.typesafe.config.ConfigValue;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Exports a Hocon configuration to a property template. Each line of
 * the configuration will have its parent paths joined together by
 * the given delimiter to create a single identifier. This identifier is then inserted
 * as the first string of the template.
 * <p/>
 * For example, if the path in the Hocon configuration is:
 * <code>
 * some {
 *     leaf.value = 14
 * }
 * </code>
 * the delimiter is "_" and the template is "sys_prop %s = %s", then "sys_prop some_leaf_value = 14" will be
 * generated for that configuration.
 *
 */
public class HoconExporter {
    public String export(Config hocon, String template, String pathDelim) {
        // entrySet holds leaf paths only, so nested objects come out as one line per leaf.
        Set<Map.Entry<String, ConfigValue>> hoconEntries = hocon.entrySet();
        StringBuilder buf = new StringBuilder();
        for (Map.Entry<String, ConfigValue> entry : hoconEntries) {
            String exportedVar = exportHoconProp(entry.getKey(), entry.getValue(), template, pathDelim);
            buf.append(exportedVar);
            buf.append('\n');
        }

        return buf.toString();
    }

    private String exportHoconProp(String path, ConfigValue hoconVal, String template, String pathDelim) {
        // Lists use Java's List.toString, e.g. [1, 2].
        String exportedVal = hoconVal.unwrapped().toString();
        String name = pathToVarName(path, pathDelim);

        String exported = String.format(template, name, exportedVal);

        return exported;
    }

    private String pathToVarName(String path, String safeDelim) {
        // splitPath removes quotes, so the path a."b.c" gives a_b.c and the period survives into
        // the name.
        return StringUtils.join(ConfigUtil.splitPath(path), safeDelim);
    }
}
