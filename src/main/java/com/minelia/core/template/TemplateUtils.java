package com.minelia.core.template;

/**
 * Offered to templates as the 'templateutils' tool; it has no helpers of its own yet.
 */
public class TemplateUtils {
}
