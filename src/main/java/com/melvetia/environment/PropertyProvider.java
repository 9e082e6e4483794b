/*
 * Declares a selector string that implementations let callers set and read back.
 */
package com.melvetia.environment;

public interface PropertyProvider {
    public void setSelector(String prefix);

    public String getSelector();
}
