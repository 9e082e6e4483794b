package com.melvetia.dpbuddy.license;

import java.util.ResourceBundle;

/**
 * Looks up localized strings in the licence library's resource bundle for free trial periods; the
 * library keeps its own accessor package-private.
 */
class Resources {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("de.schlichtherle.license.ftp.Resources");

    static String getString(String key) {
        return BUNDLE.getString(key);
    }
}
