/*
 * One custom field of an object: a label and a value, set once in the constructor.
 */
package com.nortadex.sdk;

public class XFYObject_Custom_Fields {

	private String label;
	private String value;

	public XFYObject_Custom_Fields(String label, String value) {
		this.label = label;
		this.value = value;
	}
	public String getLabel() {
		return label;
	}
	public String getValue() {
		return value;
	}
}
