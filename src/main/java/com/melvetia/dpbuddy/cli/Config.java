/*
 * Loads a properties file once at construction and then serves values by key. Lookups throw
 * instead of returning null when a key is missing, because that switch is set after loading. It
 * can also copy every loaded property into an Ant project.
 */
package com.melvetia.dpbuddy.cli;

import java.io.File;
import java.util.Iterator;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.Project;

/**
 * Utility to load and obtain configuration properties.
 */
public class Config {
    private final Log logger = LogFactory.getLog(getClass());

    private PropertiesConfiguration config;

    public Config(File configPropFile) {
        try {
            config = new PropertiesConfiguration();
            // With splitting turned off, a value containing commas stays one string rather than
            // becoming a list.
            config.setDelimiterParsingDisabled(true);
            config.setFile(configPropFile);
            config.load();
        } catch (ConfigurationException e) {
            // The checked exception is wrapped, so an unreadable file makes the constructor itself
            // fail.
            throw new RuntimeException(e);
        }
        ((AbstractConfiguration) config).setThrowExceptionOnMissing(true);
    }

    public Configuration getConfiguration() {
        return config;
    }

    public String get(String propName) {
        return config.getString(propName);
    }

    /**
     * A missing key throws rather than returning a default; a value that is not numeric also
     * fails.
     */
    public int getInt(String propName) {
        return config.getInt(propName);
    }

    public void addConfigPropsToAntProject(Project project) {
        Iterator<String> keys = config.getKeys();

        int i = 0;
        while (keys.hasNext()) {
            String key = keys.next();

            // The "${...}" references are expanded only against properties the project already
            // holds. A reference to another key from this file resolves only if that key was
            // copied earlier.
            project.setProperty(key, project.replaceProperties(get(key)));
            i++;
        }

        logger.debug("Added " + i + " properties from file " + config.getPath());
    }

}
