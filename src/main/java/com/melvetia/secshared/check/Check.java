package com.melvetia.secshared.check;

import com.melvetia.secshared.policy.Severity;

import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * A check.
 *
 */
public interface Check {

    Severity DEFAULT_SEVERITY = Severity.ERROR;

    /**
     * Returns the name of this check, it must not be the same as any other check. By default, it is derived from
     * the class by removing "Check" from its name and lower-casing the first letter, which is what the default implementation
     * does.
     *
     * @return name of this check
     */
    default String name() {
        // E.g. "SigVerificationCheck" becomes "sigVerification". A class not ending in "Check"
        // keeps its full name; anonymous classes have an empty simple name.
        String name = getClass().getSimpleName();
        name = StringUtils.removeEnd(name, "Check");
        name = StringUtils.uncapitalize(name);
        return name;
    }

    /**
     * Returns the name of the resulting column
     *
     * @return name of the column
     */
    default String columnName() {
        return name();
    }

    /**
     * Convert the list of check names to a string
     *
     * @param checks checks to convert to strings
     * @return string representation
     */
    static String listToString(Collection<? extends Check> checks) {
        return checks.stream()
                .map(Check::name)
                .collect(Collectors.joining(", "));
    }

}
