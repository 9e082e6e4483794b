/*
 * Selects the object statuses that match at least one include filter and no exclude filter,
 * optionally first checking that every include filter matches some status. matchObjectStatuses
 * drives the work. Its optional validation pass runs before any selection, so an unmatched include
 * filter throws ObjectNotFoundException and no set is returned. Both passes compare objects
 * through DPObject.objectMatchesFilter, and the class keeps no state besides its logger.
 */
package com.melvetia.dpbuddy;

import com.melvetia.dpbuddy.status.ObjectNotFoundException;
import com.melvetia.dpbuddy.status.ObjectStatus;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DPObjectMatcher
{
    private final Log logger = LogFactory.getLog(getClass());

    /**
     * An empty includeFilters selects nothing, because matchesOneOfFilters returns false on an
     * empty iterable, while an empty excludeFilters excludes nothing. When mustMatch is set,
     * statuses is walked once by validation and again by selection, so it must be iterable more
     * than once.
     */
    public Set<ObjectStatus> matchObjectStatuses(Iterable<ObjectStatus> statuses, Iterable<? extends DPObject> includeFilters, Iterable<? extends DPObject> excludeFilters, boolean mustMatch)
    {

        if (mustMatch)
        {
            validateAllIncludeFiltersMatch(statuses, includeFilters);
        }

        Set<ObjectStatus> matchedStatuses = new HashSet<>();

        for (ObjectStatus status : statuses)
        {
            if (matchesOneOfFilters(status, includeFilters) && !matchesOneOfFilters(status, excludeFilters))
            {
                matchedStatuses.add(status);
            }
        }
        if (matchedStatuses.size() > 0)
        {
            logger.debug("Following objects matched the provided filters:\n" +
                 DPObject.objectListToString(matchedStatuses));
        }

        return matchedStatuses;
    }

    /**
     * Stops at the first include filter that no status matches, and only that filter is named in
     * the exception.
     */
    private void validateAllIncludeFiltersMatch(Iterable<ObjectStatus> statuses, Iterable<? extends DPObject> includeFilters)
    {
        for (DPObject includeFilter : includeFilters)
        {
            if (!matchesOneOfObjects(includeFilter, statuses))
            {
                throw new ObjectNotFoundException("Object pattern '%s' did not match any existing object in the domain", includeFilter.toClassObjectStr());
            }
        }
    }

    private boolean matchesOneOfObjects(DPObject includeFilter, Iterable<ObjectStatus> statuses)
    {
        for (ObjectStatus status : statuses)
        {
            // a filter may match multiple objects, so just check if the filter matches one of the objects
            if (DPObject.objectMatchesFilter(status, includeFilter))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true at the first matching filter and false for an empty filter list.
     */
    private boolean matchesOneOfFilters(ObjectStatus status, Iterable<? extends DPObject> filters) {
        for (DPObject filter : filters)
        {
            if (DPObject.objectMatchesFilter(status, filter))
            {
                return true;
            }
        }
        return false;
    }
}
