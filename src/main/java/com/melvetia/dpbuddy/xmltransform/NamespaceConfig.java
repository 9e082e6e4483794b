package com.melvetia.dpbuddy.xmltransform;

import org.jdom2.Namespace;

/**
 * Nested &lt;namespace prefix="..." uri="..."/&gt; element: a namespace prefix for the XPath
 * expressions of the transformations.
 */
public class NamespaceConfig {
	private String prefix;
	private String uri;

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public Namespace getNamespace() {
		return Namespace.getNamespace(prefix, uri);
	}
}
