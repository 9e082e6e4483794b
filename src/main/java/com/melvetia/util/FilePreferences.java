/*
 * A java.util.prefs backend that keeps the entries of every node in one static Properties map. The
 * map is loaded from the file once, when the class initialises, and written back whole on flush.
 * Nodes store nothing themselves: a node's keys are the stored keys that directly follow its path
 * prefix, and its children are the next path segments of deeper keys. syncSpi does nothing, so
 * changes another process makes to the file after loading are not seen.
 */
package com.melvetia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;

/**
 * Preferences kept in one properties file, ~/.dpbuddy/preferences, instead of the platform's
 * store. A key is stored under its node's absolute path: "/node/path/key".
 */
public class FilePreferences extends AbstractPreferences {

    private static final File PREFERENCES_FILE = new File(System.getProperty("user.home"), ".dpbuddy/preferences");
    private static final Properties STORE = new Properties();

    static {
        // A missing file leaves the store empty. A file that exists but cannot be read makes class
        // initialisation fail.
        if (PREFERENCES_FILE.exists()) {
            try (InputStream in = new FileInputStream(PREFERENCES_FILE)) {
                STORE.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Unable to read preferences from " + PREFERENCES_FILE, e);
            }
        }
    }

    public FilePreferences(AbstractPreferences parent, String name) {
        super(parent, name);
    }

    /**
     * The root's absolute path "/" already ends in a slash. Other nodes get one added, so a root
     * key becomes "/key" and a key of child "a" becomes "/a/key".
     */
    private String keyPrefix() {
        return absolutePath().endsWith("/") ? absolutePath() : absolutePath() + "/";
    }

    @Override
    protected void putSpi(String key, String value) {
        STORE.setProperty(keyPrefix() + key, value);
    }

    @Override
    protected String getSpi(String key) {
        return STORE.getProperty(keyPrefix() + key);
    }

    @Override
    protected void removeSpi(String key) {
        STORE.remove(keyPrefix() + key);
    }

    @Override
    protected void removeNodeSpi() throws BackingStoreException {
        // AbstractPreferences removes the child nodes before it calls this, so only this node's
        // own keys are cleared here. The file changes only at the next flush.
        for (String key : keysSpi()) {
            removeSpi(key);
        }
    }

    @Override
    protected String[] keysSpi() {
        return names(false);
    }

    @Override
    protected String[] childrenNamesSpi() {
        return names(true);
    }

    /**
     * The keys of this node, or the names of its child nodes.
     */
    private String[] names(boolean children) {
        // The TreeSet sorts the names and keeps a child name only once, even when several keys sit
        // below that child.
        Set<String> names = new TreeSet<>();
        for (String storedKey : STORE.stringPropertyNames()) {
            if (storedKey.startsWith(keyPrefix())) {
                String rest = storedKey.substring(keyPrefix().length());
                // With prefix "/a/", the stored key "/a/b/c" leaves "b/c" and yields child "b",
                // while "/a/x" yields key "x".
                if (children && rest.contains("/")) {
                    names.add(rest.substring(0, rest.indexOf('/')));
                } else if (!children && !rest.contains("/")) {
                    names.add(rest);
                }
            }
        }
        return names.toArray(new String[0]);
    }

    @Override
    protected AbstractPreferences childSpi(String name) {
        return new FilePreferences(this, name);
    }

    @Override
    protected void syncSpi() {
    }

    @Override
    protected void flushSpi() throws BackingStoreException {
        PREFERENCES_FILE.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(PREFERENCES_FILE)) {
            // The whole shared store is written, with every node's entries, whichever node was
            // flushed.
            STORE.store(out, null);
        } catch (IOException e) {
            throw new BackingStoreException(e);
        }
    }
}
