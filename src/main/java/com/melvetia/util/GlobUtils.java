/*
 * Converts shell-style glob patterns into Java regular expressions and tests strings against them.
 * convertGlobToRegex scans the pattern once, tracking brace-group depth and bracket-class depth so
 * a character can be translated differently inside and outside a class or group. matchesPattern
 * compiles that regex case-insensitively and requires the whole string to match, and
 * matchesOneOfPatterns tries each pattern in turn.
 */
package com.melvetia.util;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches strings against glob patterns.
 */
public class GlobUtils {
    /**
     * Stops at the first matching pattern; an empty collection gives false. Each pattern is
     * converted and compiled again on every call.
     */
    public static boolean matchesOneOfPatterns(String sToMatch, Collection<String> patterns) {
        for (String globPattern : patterns) {
            if (matchesPattern(sToMatch, globPattern)) {
                return true;
            }
        }
        return false;
    }

    public static boolean matchesPattern(String sToMatch, String globPattern) {
        String regex = convertGlobToRegex(globPattern);
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(sToMatch);
        return matcher.matches();
    }

    /**
     *  Converts a standard POSIX Shell globbing pattern into a regular expression pattern. The result can be used with the standard {@link java.util.regex} API to recognize strings which match the glob pattern.
     *  @param pattern A glob pattern.
     *  @return A regex pattern to recognize the given glob pattern.
     */
    public static String convertGlobToRegex(String pattern) {
        StringBuilder sb = new StringBuilder(pattern.length());
        int inGroup = 0;
        int inClass = 0;
        // Index just after the most recent '[', used to spot a '!' or '^' placed first in a class.
        int firstIndexInClass = -1;
        char[] arr = pattern.toCharArray();
        for (int i = 0; i < arr.length; i++) {
            char ch = arr[i];
            switch (ch) {
                case '\\':
                    if (++i >= arr.length) {
                        sb.append('\\');
                    } else {
                        char next = arr[i];
                        switch (next) {
                            case ',':
                                // escape not needed
                                break;
                            // Q and E fall through into default, so two backslashes precede the
                            // letter; an escaped comma emits only the comma, and any other escaped
                            // character keeps one backslash.
                            case 'Q':
                            case 'E':
                                // extra escape needed
                                sb.append('\\');
                            default:
                                sb.append('\\');
                        }
                        sb.append(next);
                    }
                    break;
                case '*':
                    if (inClass == 0)
                        sb.append(".*");
                    else
                        sb.append('*');
                    break;
                case '?':
                    if (inClass == 0)
                        sb.append('.');
                    else
                        sb.append('?');
                    break;
                case '[':
                    inClass++;
                    firstIndexInClass = i + 1;
                    sb.append('[');
                    break;
                case ']':
                    inClass--;
                    sb.append(']');
                    break;
                case '.':
                case '(':
                case ')':
                case '+':
                case '|':
                case '^':
                case '$':
                case '@':
                case '%':
                    // Outside a class these characters are escaped to be literal; inside a class
                    // only a leading '^' is escaped, so [^a] becomes [\^a] and matches a caret or
                    // a.
                    if (inClass == 0 || (firstIndexInClass == i && ch == '^'))
                        sb.append('\\');
                    sb.append(ch);
                    break;
                // A '!' first in a class negates it: [!a] becomes [^a].
                case '!':
                    if (firstIndexInClass == i)
                        sb.append('^');
                    else
                        sb.append('!');
                    break;
                // Braces become a regex group whose commas become alternatives. Example:
                // *.{jpg,png} becomes .*\.(jpg|png), which matches a.PNG because matching ignores
                // case.
                case '{':
                    inGroup++;
                    sb.append('(');
                    break;
                case '}':
                    inGroup--;
                    sb.append(')');
                    break;
                case ',':
                    if (inGroup > 0)
                        sb.append('|');
                    else
                        sb.append(',');
                    break;
                default:
                    sb.append(ch);
            }
        }
        return sb.toString();
    }
}
