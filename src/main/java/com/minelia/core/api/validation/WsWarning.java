/*
 * Holds a warning's numeric code, message and optional description. These are set once by a
 * constructor and are exposed only through toString.
 */
package com.minelia.core.api.validation;

/**
 * One warning of a web service response.
 */
public class WsWarning {

    private int code;
    private String message;
    private String description;

    public WsWarning(int code, String message) {
        // Leaves the description null; toString then prints description=null.
        this(code, message, null);
    }

    public WsWarning(int code, String message, String description) {
        this.code = code;
        this.message = message;
        this.description = description;
    }

    @Override
    public String toString() {
        return "WsWarning [code=" + code + ", message=" + message + ", description=" + description + "]";
    }
}
