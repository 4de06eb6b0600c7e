package com.minelia.core.transport.http;

import org.apache.http.HttpResponse;
import org.springframework.http.HttpStatus;

/**
 * Receives the status of the response to a request sent by HttpSender.
 */
public class HttpResponseWrapper {

    private HttpStatus responseStatus;

    public void fill(HttpResponse response) {
        responseStatus = HttpStatus.resolve(response.getStatusLine().getStatusCode());
    }

    /**
     * The response's status, or null when the code is not a known HttpStatus.
     */
    public HttpStatus getResponseStatus() {
        return responseStatus;
    }
}
