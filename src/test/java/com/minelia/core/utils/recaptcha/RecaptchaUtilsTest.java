/*
 * Runs RecaptchaUtils against the local verify stub, which starts on a free port; the verify URL
 * system property points RecaptchaUtils at it for the whole class. The tests cover single-use
 * tokens bound to the secret, a builder with no secret key, and a service that cannot be reached.
 */
package com.minelia.core.utils.recaptcha;

import com.minelia.core.api.base.ServiceResponse;
import com.minelia.core.api.validation.WsError;
import com.minelia.core.utils.recaptcha.GoogleRecaptchaRequest.GoogleRecaptchaRequestBuilder;
import com.minelia.stubs.RecaptchaVerifyStub;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RecaptchaUtilsTest {

    private static final String SECRET = "site-secret";
    private static RecaptchaVerifyStub stub;

    @BeforeAll
    static void start() throws Exception {
        stub = RecaptchaVerifyStub.start(0, SECRET);
        System.setProperty(RecaptchaUtils.VERIFY_URL_PROPERTY, stub.verifyUrl());
    }

    @AfterAll
    static void stop() {
        System.clearProperty(RecaptchaUtils.VERIFY_URL_PROPERTY);
        stub.stop();
    }

    private static ServiceResponse verify(String token, String secret) {
        return RecaptchaUtils.validateRecaptchaResponse(
                new GoogleRecaptchaRequestBuilder(token).setSecretKey(secret).setRemoteIp("127.0.0.1").build());
    }

    private static List<String> codes(ServiceResponse response) {
        assertFalse(response.isSuccessful());
        // The service's error codes come back as the descriptions of the response's errors.
        return response.getErrors().stream().map(WsError::getDescription).collect(Collectors.toList());
    }

    @Test
    void tokenIsAcceptedOnceAndOnlyForTheSecret() {
        String token = stub.newToken();
        // A wrong secret is refused without spending the token, so the same token still passes
        // once with the right secret and then counts as a duplicate.
        assertEquals(List.of("invalid-input-secret"), codes(verify(token, "other")));
        assertTrue(verify(token, SECRET).isSuccessful());
        assertEquals(List.of("timeout-or-duplicate"), codes(verify(token, SECRET)));
    }

    @Test
    void builderNeedsASecretKey() {
        assertThrows(RuntimeException.class, () -> new GoogleRecaptchaRequestBuilder("token").build());
    }

    @Test
    void unreachableServiceIsReported() throws Exception {
        int port;
        // Binding port 0 and then closing the socket gives a port that nothing listens on, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        System.setProperty(RecaptchaUtils.VERIFY_URL_PROPERTY, "http://127.0.0.1:" + port + "/siteverify");
        try {
            ServiceResponse response = verify(stub.newToken(), SECRET);
            assertFalse(response.isSuccessful());
            assertTrue(response.getMessage().contains("Could not connect"), response.getMessage());
        } finally {
            // Puts the stub's URL back so that later tests reach it, whatever order they run in.
            System.setProperty(RecaptchaUtils.VERIFY_URL_PROPERTY, stub.verifyUrl());
        }
    }
}
