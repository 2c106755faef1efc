/*
 * Stand-in for the host platform's runtime type, which can't be had here:
 * only the members that LIB_CRYPTO and the example use.
 */
package ru.fentetec.platform.core.runtime.type;

/**
 * Platform string value that may hold null.
 */
public class Varchar2 {

    private final String value;

    public Varchar2() {
        this(null);
    }

    public Varchar2(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean isNull_booleanValue() {
        return value == null;
    }

    public boolean isEmptyString() {
        return "".equals(value);
    }
}
