package com.minelia.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that this annotated class or field has fields annotated with {@link Encrypt}.
 */
@Target( {ElementType.TYPE, ElementType.FIELD} )

@Retention(RetentionPolicy.RUNTIME)
public @interface Encryptable {
    // Annotated types or fields with no policy given use STATIC.
    EncryptionPolicy policy() default EncryptionPolicy.STATIC;
}
