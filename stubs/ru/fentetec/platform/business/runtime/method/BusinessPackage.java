/*
 * Stand-in for the host platform's business package base, which can't be had here:
 * only the members that LIB_CRYPTO overrides.
 */
package ru.fentetec.platform.business.runtime.method;

/**
 * Base of a business package that the platform loads and calls.
 */
public abstract class BusinessPackage {

    public abstract void initialize();

    public abstract String getClassId();

    public abstract String getShortName();
}
