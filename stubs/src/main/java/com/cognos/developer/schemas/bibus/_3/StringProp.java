// Stand-in for the Cognos SDK type of the same name (the SDK can't be had): a string property.
package com.cognos.developer.schemas.bibus._3;

public class StringProp {
	private String value;

	public StringProp(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
