/*
 * Turns comma-separated strings into sets of trimmed tokens, and compiles those tokens into regex
 * patterns, which are case-insensitive unless requested otherwise. It rejects patterns that still
 * hold ${ placeholders, widens a pattern into a parenthesised alternation and appends a timestamp
 * to names through MessageFormat.
 */
package com.melvetia.util;

import com.melvetia.dpbuddy.DPBuddyException;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class StringPatternUtils {

    public static Set<String> split(String s) {
        String delim = ",";
        // Adjacent commas count as one separator. A whitespace-only token such as " " still trims
        // to an empty string and is kept.
        String[] tokens = StringUtils.splitByWholeSeparator(s, delim);
        Set<String> tokenList = new HashSet<>();
        for (String token : tokens) {
            tokenList.add(token.trim());
        }
        return tokenList;
    }

    public static String appendTimestamp(String name) {
        // Argument 0 is the name and argument 1 is the current date, giving name_yyyyMMdd_HHmmss.
        String format = "{0}_{1,date,yyyyMMdd_HHmmss}";
        return appendTimestamp(name, format);
    }

    public static String appendTimestamp(String name, String format) {
        return MessageFormat.format(format, name, new Date());
    }

    public static Set<Pattern> stringToPatternList(String patternsString) {
        return stringToPatternList(patternsString, false);
    }

    public static Set<Pattern> stringToPatternList(String patternsString, boolean isCaseSensitive) {
        Set<Pattern> patternList = new LinkedHashSet<>();
        for (String pattern : split(patternsString)) {
            Pattern compiled = compileRegexp(pattern);
            // compileRegexp runs first, so the placeholder check and syntax validation happen for
            // both cases. The insensitive variant is compiled again from the same text.
            patternList.add(isCaseSensitive ? compiled : Pattern.compile(compiled.pattern(), Pattern.CASE_INSENSITIVE));
        }
        return patternList;
    }

    /**
     * Example: "(a|b)" plus "c" loses its trailing ")", becomes "(a|b|c" and then "(a|b|c)".
     * Likewise, "a" plus "b" becomes "(a|b)".
     */
    public static String appendOrPattern(String pattern, String patternToAppend) {
        pattern = StringUtils.removeEnd(pattern, ")");
        pattern = pattern + "|" + patternToAppend;
        if (!pattern.startsWith("(")) {
            pattern = "(" + pattern;
        }
        if (!pattern.endsWith(")")) {
            pattern = pattern + ")";
        }
        return pattern;
    }

    public static Pattern compileRegexp(String regexp) {
        // A leftover ${ means variable substitution did not happen before the pattern reached this
        // point.
        if (regexp.contains("${")) {
            throw new DPBuddyException("Encountered an unresolved variable in the regular "
                    + "expression '%s'", regexp);
        }
        return Pattern.compile(regexp);
    }

}
