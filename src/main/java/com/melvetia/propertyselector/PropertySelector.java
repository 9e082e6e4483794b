package com.melvetia.propertyselector;

/**
 * Nested &lt;selector name="..." value="..."/&gt; element of the property selectors task.
 */
public class PropertySelector {
	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
