/*
 * Provides static helpers for AWS API requests. Each one passes its arguments unchanged to the
 * matching Oauth1Utils method and returns or throws whatever that method does.
 */
package com.minelia.core.utils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Map;

public class AWSUtils {

    /**
     * getFormattedTimestamp for aws api request
     * @param dateTime date sent as object
     * @return formatted timestamp
     */
    public static String getFormattedTimestamp(Date dateTime) {
        return Oauth1Utils.getFormattedTimestamp(dateTime);
    }

    public static String urlEncode(String resourcePath) {
        return Oauth1Utils.urlEncode(resourcePath);
    }

    public static String computeContentMD5HeaderValue(String content) throws IOException, NoSuchAlgorithmException {
        return Oauth1Utils.computeContentMD5HeaderValue(content);
    }

    /**
     * Always passes "POST" as the HTTP method, the first argument of
     * Oauth1Utils.addSignatureToRequest, so requests sent with another method must call that
     * method directly.
     */
    public static String addSignatureToRequest(String endPoint, String resourcePath, String secretKey, Map<String,String> requestParams) {
        return Oauth1Utils.addSignatureToRequest("POST", endPoint, resourcePath, secretKey, requestParams);
    }

}
