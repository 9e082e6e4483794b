/*
 * Kinds of places where a secret or certificate can be found.
 */
package com.melvetia.secshared.location;

public enum LocationType {
    ENDPOINT, FILE, DATA_POWER, KEYSTORE, URL
}
