/*
 * Checked exception for security failures, with two nested subtypes that let callers tell a
 * missing security element apart from one that failed validation. Only SecurityNotValidException
 * can also carry a cause.
 */
package ru.taltavia.cucu.security;

public class CMSecurityException extends Exception {
    public CMSecurityException(String message) {
        super(message);
    }

    public CMSecurityException(String message, Throwable cause) {
        super(message, cause);
    }

    public static class NoSecurityFoundException extends CMSecurityException {
        public NoSecurityFoundException(String message) {
            super(message);
        }
    }

    public static class SecurityNotValidException extends CMSecurityException {
        public SecurityNotValidException(String message) {
            super(message);
        }

        public SecurityNotValidException(String message, Throwable cause) {
            super(message, cause);
        }
    }

}
