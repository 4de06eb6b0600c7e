package com.minelia.core.annotation;

import com.minelia.core.enums.MaskingGroup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type or field holding sensitive information to be masked,
 * using the given masking group.
 *
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface MaskPIIData {
    // NONE applies when no group is given on the annotated type or field.
    MaskingGroup maskGroup() default MaskingGroup.NONE;
}
