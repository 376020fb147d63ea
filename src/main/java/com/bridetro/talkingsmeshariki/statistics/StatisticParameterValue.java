/*
 * Result values with display strings. For example, CANCEL.getValue() returns "Cancel".
 */
package com.bridetro.talkingsmeshariki.statistics;

public enum StatisticParameterValue {
	
	OK("OK"),
	CANCEL("Cancel"),
	ERROR("Error");
	
	private String mValue;
	
	StatisticParameterValue(String value) {
		mValue = value;
	}
	
	public String getValue() {
		return mValue;
	}

}
