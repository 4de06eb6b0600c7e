/*
 * Collects validation errors and warnings built from ResponseCode values, and logs most additions
 * through SLF4J at error or warn level. Both lists are synchronized wrappers, so single adds from
 * several threads are serialized. Callers read results through the getters, which return the live
 * lists rather than copies. hasErrors and hasWarnings report whether anything was collected, and
 * getLastErrorDescription gives the description of the most recently added error.
 */
package com.minelia.core.api.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationContext {

    private static final Logger LOG = LoggerFactory.getLogger(ValidationContext.class);

    private final List<WsError> errors = Collections.synchronizedList(new ArrayList<WsError>());
    private final List<WsWarning> warnings = Collections.synchronizedList(new ArrayList<WsWarning>());

    /**
     * Uses the code's own message as the description and, unlike the other addError overloads,
     * writes no log entry.
     */
    public void addError(ResponseCode responseCode) {
        WsError error = new WsError(responseCode, responseCode.message());
        errors.add(error);
    }

    /**
     * A null list is ignored; otherwise the whole list is logged once and each entry is appended
     * in order.
     */
    public void addErrors(List<WsError> errors) {
        if (errors != null) {
            LOG.error("Errors added in validation context: {}", errors);

            this.errors.addAll(errors);
        }
    }

    public void addError(ResponseCode responseCode, String description) {
        WsError error = new WsError(responseCode, description);

        LOG.error("Error added in validation context: {}", error);

        errors.add(error);
    }

    public void addError(ResponseCode responseCode, String fieldName, String description) {
        WsError error = new WsError(responseCode, fieldName, description);

        LOG.error("Error added in validation context: {}", error);

        errors.add(error);
    }

    public void addError(ResponseCode responseCode, String description, Map<String, Object> errorParams) {
        WsError error = new WsError(responseCode, description, errorParams);

        LOG.error("Error added in validation context: {}", error);

        errors.add(error);
    }

    public void addError(ResponseCode responseCode, String fieldName, String description, Map<String, Object> errorParams) {
        WsError error = new WsError(responseCode, fieldName, description, errorParams);

        LOG.error("Error added in validation context: {}", error);

        errors.add(error);
    }

    /**
     * Returns the synchronized list itself, so changes made through it affect this context, and
     * iterating it while other threads add requires locking the list.
     */
    public List<WsError> getErrors() {
        return this.errors;
    }

    public void addWarning(ResponseCode responseCode) {
        WsWarning warning = new WsWarning(responseCode.code(), responseCode.message());
        LOG.warn("Warning added in validation context: {}", warning);

        warnings.add(warning);
    }

    public void addWarning(ResponseCode responseCode, String description) {
        WsWarning warning = new WsWarning(responseCode.code(), responseCode.message(), description);
        LOG.warn("Warning added in validation context: {}", warning);

        warnings.add(warning);
    }

    public List<WsWarning> getWarnings() {
        return this.warnings;
    }

    public boolean hasErrors() {
        return errors.size() > 0;
    }

    public boolean hasWarnings() {
        return warnings.size() > 0;
    }

    public void addWarnings(List<WsWarning> warnings) {
        if (warnings != null) {
            LOG.warn("Warnings added in validation context: {}", warnings);

            this.warnings.addAll(warnings);
        }
    }

    /**
     * Returns null when there are no errors; after adding errors described A then B, it returns B.
     */
    public String getLastErrorDescription() {
        return hasErrors() ? errors.get(errors.size() - 1).getDescription() : null;
    }
}
