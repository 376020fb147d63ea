/*
 * Push types with case-insensitive lookup from their string value.
 */
package com.bridetro.talkingsmeshariki.push;

public enum PushType {
    UNKNOWN("UNKNOWN"),
    OPEN_APP("OPEN_APP"),
    SHOW_STORY("SHOW_STORY");

    private String mValue;

    public static final String UNKNOWN_PUSH_TYPE_VALUE = "UNKNOWN";

    PushType(String value) {
        mValue = value;
    }

    /**
     * Matches case-insensitively. An unknown value throws rather than mapping to UNKNOWN.
     */
    public static PushType fromString(String value) {
        for (PushType type : values()) {
            if (value.equalsIgnoreCase(type.mValue)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown value " + value);
    }
}
