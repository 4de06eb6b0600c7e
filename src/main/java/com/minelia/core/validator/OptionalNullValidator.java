/*
 * Accepts any non-null value of any type and rejects null; initialize reads nothing, so the
 * validator holds no state.
 */
package com.minelia.core.validator;

import com.minelia.core.annotation.constraints.OptionalNull;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class OptionalNullValidator implements ConstraintValidator<OptionalNull, Object> {

    @Override
    public void initialize(OptionalNull constraintAnnotation) {
    }

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext context) {
        return value != null;
    }

}
