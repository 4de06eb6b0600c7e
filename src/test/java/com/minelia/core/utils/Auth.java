package com.minelia.core.utils;

/**
 * A SOAP header bound by the test JiBX binding (src/test/jibx).
 */
public class Auth {

    String token;
}
