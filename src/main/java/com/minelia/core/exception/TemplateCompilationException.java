/*
 * Checked exception for a template that fails to compile, built with or without an underlying
 * cause.
 */
package com.minelia.core.exception;

public class TemplateCompilationException extends Exception {
	private static final long serialVersionUID = 5005411380452772542L;

	public TemplateCompilationException(String message, Throwable cause) {
		super(message, cause);
	}
	public TemplateCompilationException(String message) {
		super(message);
	}

}
