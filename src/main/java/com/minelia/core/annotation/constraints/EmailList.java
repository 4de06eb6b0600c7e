/*
 * Declares a Bean Validation constraint that EmailListValidator checks on fields, methods,
 * parameters or other annotations; it is retained at run time so that the validation provider can
 * find it.
 */
package com.minelia.core.annotation.constraints;

import com.minelia.core.validator.EmailListValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Every entry of the comma-separated text must be a valid email address; empty text passes.
 */
@Documented
@Constraint(validatedBy = EmailListValidator.class)
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface EmailList {

    // Default message template reported when a value fails the check.
    String message() default "must be a comma-separated list of valid email addresses";

    // Standard constraint attributes; empty means the default group and no payload.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
