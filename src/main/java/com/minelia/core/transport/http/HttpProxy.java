/*
 * Holds the settings of one HTTP proxy. All five values are set by the constructor and are only
 * read back through the getters.
 */
package com.minelia.core.transport.http;

/**
 * Http proxy configuration: host, port, and the credentials when the proxy requires
 * authentication.
 */
public class HttpProxy {

    private final String host;
    private final int port;
    /**
     * Nothing in this class links this flag to the credentials; username and password are stored
     * as given, whether the flag is true or false.
     */
    private final boolean authenticationRequired;
    private final String username;
    private final String password;

    public HttpProxy(String host, int port, boolean authenticationRequired, String username, String password) {
        this.host = host;
        this.port = port;
        this.authenticationRequired = authenticationRequired;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isAuthenticationRequired() {
        return authenticationRequired;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
