/*
 * Checked exception for HTTP transport failures, built with or without the underlying cause.
 */
package com.minelia.core.transport.http;

/**
 * Exception if an http error occurs.
 */
public class HttpTransportException extends Exception {

    private static final long serialVersionUID = -3526418731527356924L;

    public HttpTransportException(String message, Throwable cause) {
        super(message, cause);
    }

    public HttpTransportException(String message) {
        super(message);
    }
}
