/*
 * Decides whether a device log entry belongs to a given class and object, and can also drop
 * entries that are not errors. The class and object criteria are regular expressions, set through
 * a constructor or the setters. matches checks the error-only flag first, then each criterion that
 * is set.
 */
package com.melvetia.dpbuddy.log;

import com.melvetia.dpbuddy.DPObject;

import java.util.regex.Pattern;

public class DPObjectLogFilter implements LogFilter {

    private String dpClass;
    private String dpObject;
    
    /**
     * When true, matches rejects any entry whose isError is false, before any pattern is tested.
     */
    private boolean isErrorOnly = false;

    public DPObjectLogFilter(String dpClass, String dpObject) {
        this.dpClass = dpClass;
        this.dpObject = dpObject;
    }

    public DPObjectLogFilter(DPObject dpObject) {
        this(dpObject.getClazz(), dpObject.getName());
    }

    /**
     * Leaves both criteria null, so every entry matches until a setter fills them in.
     */
    public DPObjectLogFilter() {
        super();
    }

    public void setErrorOnly(boolean isErrorOnly) {
        this.isErrorOnly = isErrorOnly;
    }
    
    public String getClazz() {
        return dpClass;
    }

    public void setClass(String dpClass) {
        this.dpClass = dpClass;
    }

    public String getObject() {
        return dpObject;
    }

    public void setObject(String dpObject) {
        this.dpObject = dpObject;
    }

    @Override
    public boolean matches(LogEntry logEntry) {
        if (isErrorOnly && !logEntry.isError()) {
            return false;
        }
        boolean classMatches = true;
        // A null criterion places no constraint on the class; the object check below follows the
        // same rule.
        if (dpClass != null) {
            String logEntryDPClass = logEntry.getDPClass();
            Pattern pattern = Pattern.compile(dpClass);
            // find matches anywhere in the value, so a pattern such as "xml" accepts a class named
            // "xmlmgr". An entry with no class always fails once a class pattern is set.
            classMatches = logEntryDPClass != null
                    && pattern.matcher(logEntryDPClass).find();
        }
        boolean objectMatches = true;
        if (dpObject != null) {
            String logEntryDPObject = logEntry.getObject();
            Pattern pattern = Pattern.compile(dpObject);
            objectMatches = logEntryDPObject != null
                    && pattern.matcher(logEntryDPObject).find();
        }
        return classMatches && objectMatches;
    }
    
}
