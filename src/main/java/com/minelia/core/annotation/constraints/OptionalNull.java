/*
 * Declares a Bean Validation constraint that OptionalNullValidator checks on fields, methods,
 * parameters or other annotations; it is retained at run time so that the provider can read it.
 */
package com.minelia.core.annotation.constraints;

import com.minelia.core.validator.OptionalNullValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The value must not be null.
 */
@Documented
@Constraint(validatedBy = OptionalNullValidator.class)
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface OptionalNull {

    // Default message template reported when the check fails.
    String message() default "may not be null";

    // Standard constraint attributes; empty means the default group and no payload.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
