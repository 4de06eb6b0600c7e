/*
 * Runtime-retained type annotation with a display name that every use must give, and a required
 * flag that defaults to true.
 */
package com.minelia.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Customizable {
    boolean required() default true;
    String displayName();
}
