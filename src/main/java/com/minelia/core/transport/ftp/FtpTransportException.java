/*
 * Checked exception used to wrap FTP connection, login and transfer failures, keeping the
 * library's cause when there is one.
 */
package com.minelia.core.transport.ftp;

/**
 * Exception if an ftp error occurs.
 * 
 */
public class FtpTransportException extends Exception {

    private static final long serialVersionUID = 9100664333026396142L;

    public FtpTransportException(String message, Throwable cause) {
        super(message, cause);
    }

    public FtpTransportException(String message) {
        super(message);
    }
}
