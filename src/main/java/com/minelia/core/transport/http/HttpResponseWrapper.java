package com.minelia.core.transport.http;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.springframework.http.HttpStatus;

/**
 * Receives the status and headers of the response to a request sent by HttpSender.
 */
public class HttpResponseWrapper {

    private HttpStatus responseStatus;
    private final Map<String, String> responseHeaders = new HashMap<String, String>();

    public void fill(HttpResponse response) {
        responseStatus = HttpStatus.resolve(response.getStatusLine().getStatusCode());
        for (Header header : response.getAllHeaders()) {
            responseHeaders.put(header.getName(), header.getValue());
        }
    }

    /**
     * The response's status, or null when the code is not a known HttpStatus.
     */
    public HttpStatus getResponseStatus() {
        return responseStatus;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }
}
