package com.minelia.core.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Request signing helpers: timestamps, RFC 3986 encoding, Content-MD5 and the signature version 2
 * (HmacSHA256) that AWSUtils uses.
 */
public class Oauth1Utils {

    private static final String SIGNATURE_ALGORITHM = "HmacSHA256";

    /**
     * ISO-8601 in UTC, e.g. 2024-01-31T10:15:30Z.
     */
    public static String getFormattedTimestamp(Date dateTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(new SimpleTimeZone(0, "UTC"));
        return format.format(dateTime);
    }

    /**
     * Percent-encodes as RFC 3986 asks: spaces as %20, '*' encoded, '~' left as it is.
     */
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Base64 of the MD5 digest of the content's UTF-8 bytes.
     */
    public static String computeContentMD5HeaderValue(String content) throws IOException, NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        return Base64.encodeBase64String(md5.digest(content.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Signs the request parameters with signature version 2 and adds the result to them as
     * 'Signature'. The string to sign is the method, the lower-case host of the end point, the
     * resource path and the parameters sorted by name and encoded, one per line.
     *
     * @return the signature
     */
    public static String addSignatureToRequest(String method, String endPoint, String resourcePath, String secretKey,
            Map<String, String> params) {
        String host = endPoint.contains("://") ? URI.create(endPoint).getHost() : endPoint;
        String path = StringUtils.isEmpty(resourcePath) ? "/" : urlEncode(resourcePath).replace("%2F", "/");
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : new TreeMap<String, String>(params).entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(urlEncode(param.getKey())).append('=').append(urlEncode(param.getValue()));
        }
        String stringToSign = method + "\n" + host.toLowerCase() + "\n" + path + "\n" + query;
        try {
            Mac mac = Mac.getInstance(SIGNATURE_ALGORITHM);
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), SIGNATURE_ALGORITHM));
            String signature = Base64.encodeBase64String(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
            params.put("Signature", signature);
            return signature;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to sign the request", e);
        }
    }
}
