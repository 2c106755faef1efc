/*
 * Stand-in for the host platform's annotation, which can't be had here.
 */
package ru.fentetec.platform.business.runtime.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the compiler that generated a business package.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CompilerInfo {

    String compiler();

    int version();
}
