/*
 * Accepts a string of several e-mail addresses when every piece from StringUtils.split passes
 * ValidatorUtils.isEmailValid.
 */
package com.minelia.core.validator;

import com.minelia.core.annotation.constraints.EmailList;
import com.minelia.core.utils.StringUtils;
import com.minelia.core.utils.ValidatorUtils;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class EmailListValidator implements ConstraintValidator<EmailList, String> {

    @Override
    public void initialize(EmailList constraintAnnotation) {
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // Null or empty text is valid; otherwise the first failing address stops the loop and
        // rejects the whole value.
        if (value == null || value.length() == 0) {
            return true;
        }
        for (String email : StringUtils.split(value)) {
            if (!ValidatorUtils.isEmailValid(email)) {
                return false;
            }
        }
        return true;
    }

}
