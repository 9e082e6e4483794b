package com.melvetia.util;

import com.melvetia.dpbuddy.DPBuddyException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class NameValueListParser {

    /**
     * Parse the given name value comma separated list into individual pairs. If a name fails to have a value
     * then set the value to valueDefault.
     *
     * If a given String of name value pairs looks like:
     * name1, name2:value2, :value3, ,
     *
     * The result will be 3 pairs (blank elements are skipped):
     * [name1, defaultValue],
     * [name2, value2],
     * [null, value3]
     *
     *
     * @param pairsList
     *      The name value pairs list
     * @param valueDefault
     *      The default value to use when value for name is missing
     * @return
     *      A list of name-value pairs
     */
    public static List<Pair<String, String>> parse(String pairsList, String valueDefault) {
        List<Pair<String, String>> pairs = new ArrayList<>();
        // StringUtils.split drops empty tokens. A whitespace-only element trims to "", which
        // yields a zero-length array below and is skipped.
        String[] elementsWithColons = StringUtils.split(pairsList, ',');
        for (String elementWithColon : elementsWithColons) {
            // splitPreserveAllTokens keeps empty sides, so ":v" splits to ["", "v"] and the blank
            // name becomes null.
            String[] nameAndValue = StringUtils.splitPreserveAllTokens(elementWithColon.trim(), ':');
            String name = null;
            String value = null;
            if (nameAndValue.length > 0) {
                if (nameAndValue.length == 1) {
                    // The default is used only when there is no colon at all. "name:" has a blank
                    // value after the colon and gives [name, null].
                    value = valueDefault;
                    if (StringUtils.isNotBlank(nameAndValue[0])) {
                        name = nameAndValue[0].trim();
                    }
                } else if (nameAndValue.length == 2) {
                    if (StringUtils.isNotBlank(nameAndValue[0])) {
                        name = nameAndValue[0].trim();
                    }
                    if (StringUtils.isNotBlank(nameAndValue[1])) {
                        value = nameAndValue[1].trim();
                    }
                } else {
                    // "a:b:c" splits into three parts and is rejected as a whole element.
                    throw new DPBuddyException("Invalid token '%s' containing multiple ':', "
                            + "only one ':' separator is allowed", elementWithColon);
                }
                pairs.add(ImmutablePair.of(name, value));
            }
        }
        return pairs;
    }

}
