package com.minelia.core.soap;

/**
 * Exception if a SOAP message cannot be written or read.
 */
public class SOAPException extends Exception {

    private static final long serialVersionUID = 4460215872419620736L;

    public SOAPException(String message, Throwable cause) {
        super(message, cause);
    }

    public SOAPException(String message) {
        super(message);
    }
}
