/*
 * Stand-in for the host platform's runtime exception, which can't be had here:
 * only the members that LIB_CRYPTO uses.
 */
package ru.fentetec.platform.core.runtime.exception;

/**
 * Error that a business package reports to the platform: owner, code and text.
 */
public class CoreRuntimeException extends RuntimeException {

    public CoreRuntimeException(String owner, int code, String text) {
        super(owner + " " + code + ": " + text);
    }
}
