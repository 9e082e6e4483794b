package com.melvetia.secshared.check;

import java.util.Collection;

/**
 * A generic utility to create messages that are used by checks
 */
public class MessageUtils {
    /**
     * Create "is not on white list" message
     */
    public static String notOnWhitelistMessage(Collection<String> list) {
        // Starts in lower case to follow the item's name; the list prints as its toString, e.g.
        // "[a, b]".
        return "is not on the white list " + list.toString();
    }

    /**
     * Create "is on black list" message
     */
    public static String onBlackListMessage(Collection<String> list) {
        return "is on the black list " + list.toString();
    }



}
