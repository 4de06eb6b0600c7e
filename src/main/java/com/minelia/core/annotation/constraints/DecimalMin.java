package com.minelia.core.annotation.constraints;

import com.minelia.core.validator.DecimalMinValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The BigDecimal must be at or above value(), or above it when inclusive() is false; null passes.
 */
@Documented
@Constraint(validatedBy = DecimalMinValidator.class)
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface DecimalMin {

    String message() default "must be greater than ${inclusive == true ? 'or equal to ' : ''}{value}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * The bound, as the text of a decimal number.
     */
    String value();

    boolean inclusive() default true;
}
