/*
 * Rejects a null BigDecimal and accepts any other value, including zero and negative amounts;
 * nothing is read from the annotation.
 */
package com.minelia.core.validator;

import com.minelia.core.annotation.constraints.NotDecimalNull;

import java.math.BigDecimal;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.hibernate.validator.HibernateValidator;

public class NotDecimalNullValidator  extends HibernateValidator implements ConstraintValidator<NotDecimalNull, BigDecimal> {

    @Override
    public void initialize(NotDecimalNull constraintAnnotation) {
        // do nothing
    }

    @Override
    public boolean isValid(BigDecimal value, ConstraintValidatorContext constraintValidatorContext) {
        // Only null fails; no range, sign or scale is checked.
        if (value == null) {
            return false;
        }
        return true;
    }

}
