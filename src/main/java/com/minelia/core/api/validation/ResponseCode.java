/*
 * Pairs a numeric code and a message with an HTTP status and exposes a few shared instances. The
 * two-argument constructor always sets the status to 400 Bad Request.
 */
package com.minelia.core.api.validation;

import org.springframework.http.HttpStatus;

public class ResponseCode {

    /**
     * Shared codes run from 1001 to 1004; the 1003 entry carries a readable sentence as its
     * message instead of the constant's name.
     */
    public static ResponseCode INVALID_FORMAT = new ResponseCode(1002, "INVALID_FORMAT");
    public static ResponseCode MISSING_REQUIRED_PARAMETERS = new ResponseCode(1001, "MISSING_REQUIRED_PARAMETERS");
    public static ResponseCode SHELF_ADDED_TO_SUB_CYCLE_COUNT = new ResponseCode(1003, "Shelf is already added to another sub cycle count.");
    public static ResponseCode GENERIC_WARNING = new ResponseCode(1004, "GENERIC_WARNING");

    private final int code;
    private final String message;
    private final int httpStatusCode;

    public ResponseCode(int code, String message) {
        this.code = code;
        this.message = message;
        // HttpStatus.BAD_REQUEST.value() is 400, so each shared instance reports 400.
        this.httpStatusCode = HttpStatus.BAD_REQUEST.value();
    }

    public ResponseCode(int code, String message, int httpStatusCode) {
        this.code = code;
        this.message = message;
        this.httpStatusCode = httpStatusCode;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public int getHttpStatusCode() {
        return this.httpStatusCode;
    }
}
