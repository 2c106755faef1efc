/*
 * Stand-in for the host platform's runtime type, which can't be had here:
 * only the members that LIB_CRYPTO and the example use.
 */
package ru.fentetec.platform.core.runtime.type;

/**
 * Platform text value that may hold null.
 */
public class Clob {

    private final String value;

    public Clob(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean isNull_booleanValue() {
        return value == null;
    }

    public Boolean isEmpty() {
        return "".equals(value);
    }
}
