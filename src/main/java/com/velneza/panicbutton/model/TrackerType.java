/*
 * Lists the tracker server types by text code and maps a code back to its type.
 */
package com.velneza.panicbutton.model;

public enum TrackerType {
    GPSPLANET("gpsplanet"),
    WIALON("wialon"),
    UNKNOWN("na");
    
    private String typeValue;

    private TrackerType(String typeValue) {
        this.typeValue = typeValue;
    }

    public String getTypeValue() {
        return this.typeValue;
    }

    /**
     * Matching is case-sensitive, so Wialon gives UNKNOWN, and so does null.
     */
    public static TrackerType getType(String typeValue) {
        for (TrackerType type : values()) {
            if (type.getTypeValue().equals(typeValue)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
