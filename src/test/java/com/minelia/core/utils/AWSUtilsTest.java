/*
 * Checks the timestamp, percent-encoding, Content-MD5 and signature version 2 helpers of AWSUtils
 * against values worked out independently.
 */
package com.minelia.core.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AWSUtilsTest {

    @Test
    void formatsEncodesAndDigests() throws Exception {
        assertEquals("2024-01-31T10:15:30Z", AWSUtils.getFormattedTimestamp(new Date(1706696130000L)));
        // A space becomes %20 rather than '+', '*' becomes %2A, '~' stays as it is, '/' is
        // encoded, and é becomes its two UTF-8 bytes.
        assertEquals("a%20b%2Ac~d%2F%C3%A9", AWSUtils.urlEncode("a b*c~d/é"));
        assertEquals("XUFAKrxLKna5cZ2REBfFkg==", AWSUtils.computeContentMD5HeaderValue("hello"));
    }

    @Test
    void signsWithSignatureVersion2() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("Action", "List Items");
        params.put("AWSAccessKeyId", "AK");
        params.put("Timestamp", "2024-01-31T10:15:30Z");
        String signature = AWSUtils.addSignatureToRequest("https://Api.Example.com", "/onca/xml", "key", params);

        // No method is passed, yet POST is expected. The parameters are sorted case-sensitively,
        // so AWSAccessKeyId ('W') comes before Action ('c'). The host is lower-cased and the
        // colons of Timestamp are encoded as %3A.
        String toSign = "POST\napi.example.com\n/onca/xml\n"
                + "AWSAccessKeyId=AK&Action=List%20Items&Timestamp=2024-01-31T10%3A15%3A30Z";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
        assertEquals(expected, signature);
        assertEquals(expected, params.get("Signature"));
    }
}
