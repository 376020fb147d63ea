/*
 * Message kinds with fixed integer codes. getValue gives the code and fromInt maps it back, so
 * fromInt(20) returns VIEW and an unknown code such as 2 throws IllegalArgumentException.
 */
package com.bridetro.talkingsmeshariki.statistics;

enum MessageType {
	
	START(1),
	EVENT(3),
	REFERRER_EVENT(4),
	VIEW(20),
	STOP(100),
	TRANSACTION(5);
	
	private int mValue;
	
	MessageType(int value) {
		mValue = value;
	}
	
	public static MessageType fromInt(int value) {
		for (MessageType msgType : values()) {
			if (msgType.mValue == value) {
				return msgType;
			}
		}
		throw new IllegalArgumentException("unknown value " + value);
	}
	
	public int getValue() {
		return mValue;
	}

}
