/*
 * Runtime field annotation whose value and display name must be given at each use, while required
 * defaults to true.
 */
package com.minelia.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Field-level annotation to externalize a config param.
 *
 */
@Target( {ElementType.FIELD} )
@Retention(RetentionPolicy.RUNTIME)
public @interface Parameter {
    boolean required() default true;

    String value();

    String displayName();
}
