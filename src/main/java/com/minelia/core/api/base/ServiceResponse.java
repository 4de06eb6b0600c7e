/*
 * Carries the result of a service call. The success flag and message are fixed by the constructor,
 * and callers append WsError entries through addError.
 */
package com.minelia.core.api.base;

import com.minelia.core.api.validation.WsError;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a service call: whether it succeeded, a message and the errors found.
 */
public class ServiceResponse {

    private boolean successful;
    private String message;
    /**
     * The list is final and created here, so it is never null. getErrors hands out this same list,
     * so entries added through it also appear in toString.
     */
    private final List<WsError> errors = new ArrayList<WsError>();

    public ServiceResponse(boolean successful, String message) {
        this.successful = successful;
        this.message = message;
    }

    public void addError(WsError error) {
        errors.add(error);
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getMessage() {
        return message;
    }

    public List<WsError> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        return "ServiceResponse [successful=" + successful + ", message=" + message + ", errors=" + errors + "]";
    }
}
