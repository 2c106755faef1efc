/*
 * Stand-in for the host platform's annotation, which can't be had here.
 */
package ru.fentetec.platform.business.runtime.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the platform procedure that a method implements.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Redirect {

    String proc();
}
