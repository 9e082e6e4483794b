/*
 * Receives the selector-name-to-prefix map that the Ant tasks hand to a provider.
 */
package com.melvetia.propertyselector;

import java.util.Map;

public interface PropertyProvider {
	
	public void setSelectors(Map<String, String> selectors);
}
