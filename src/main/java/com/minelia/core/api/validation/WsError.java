package com.minelia.core.api.validation;

import java.util.Map;

/**
 * One error of a web service response: the response code's number and message, the field it
 * concerns and a description, with optional parameters.
 */
public class WsError {

    private int code;
    private String message;
    private String fieldName;
    private String description;
    private Map<String, Object> errorParams;

    public WsError(ResponseCode responseCode, String description) {
        this(responseCode, null, description, null);
    }

    public WsError(ResponseCode responseCode, String fieldName, String description) {
        this(responseCode, fieldName, description, null);
    }

    public WsError(ResponseCode responseCode, String description, Map<String, Object> errorParams) {
        this(responseCode, null, description, errorParams);
    }

    public WsError(ResponseCode responseCode, String fieldName, String description, Map<String, Object> errorParams) {
        this.code = responseCode.code();
        this.message = responseCode.message();
        this.fieldName = fieldName;
        this.description = description;
        this.errorParams = errorParams;
    }

    /**
     * An error known by its description alone, such as an error code from another service.
     */
    public WsError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "WsError [code=" + code + ", message=" + message + ", fieldName=" + fieldName + ", description="
                + description + ", errorParams=" + errorParams + "]";
    }
}
