/*
 * Validation helpers: a fallback for null values and an email check delegated to
 * commons-validator's EmailValidator.
 */
package com.minelia.core.utils;

import org.apache.commons.validator.routines.EmailValidator;

public class ValidatorUtils {

    public static <T> T getOrDefaultValue(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static boolean isEmailValid(String email) {
        return EmailValidator.getInstance().isValid(email);
    }
}
