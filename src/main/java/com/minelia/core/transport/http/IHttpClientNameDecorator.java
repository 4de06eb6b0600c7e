package com.minelia.core.transport.http;

/**
 * <p>
 * A decorator for name of the HttpClient
 * </p>
 * 
 *
 */
public interface IHttpClientNameDecorator {

    /**
     * Decorate the name of the HttpClient
     * 
     * @param name
     * @return decorated name
     */
    public String decorate(String name);
}
