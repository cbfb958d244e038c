// Stand-in for the Cognos SDK type of the same name (the SDK can't be had): a time property.
package com.cognos.developer.schemas.bibus._3;

import java.util.Calendar;

public class DateTimeProp {
	private Calendar value;

	public DateTimeProp(Calendar value) {
		this.value = value;
	}

	public Calendar getValue() {
		return value;
	}
}
