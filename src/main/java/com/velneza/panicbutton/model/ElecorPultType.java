/*
 * Lists the known endpoint types, each with a text code, and maps a code back to its type.
 */
package com.velneza.panicbutton.model;

public enum ElecorPultType {
    OAELECOR("ELECOR"),
    OAELECOR1("ELECOR1"),
    UNKNOWN("na");
    
    private String typeValue;

    private ElecorPultType(String typeValue) {
        this.typeValue = typeValue;
    }

    public String getTypeValue() {
        return this.typeValue;
    }

    /**
     * Matching ignores case, so elecor1 gives OAELECOR1; null or an unmatched code gives UNKNOWN.
     */
    public static ElecorPultType getType(String typeValue) {
        for (ElecorPultType type : values()) {
            if (type.getTypeValue().equalsIgnoreCase(typeValue)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
