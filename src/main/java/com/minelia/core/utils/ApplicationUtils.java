/*
 * Reads deployment settings from JVM system properties once, at class initialisation, and serves
 * them through static getters; appendAppIdentifier adds the app identifier to URLs as an "s" query
 * parameter.
 */
package com.minelia.core.utils;

public abstract class ApplicationUtils {

    public static final String APP_IDENTIFIER_KEY = "appIdentifier";
    public static final String CLUSTER_NAME_KEY = "clusterName";
    public static final String SERVER_NAME_KEY = "serverName";
    public static final String S3_BUCKET_SUFFIX_KEY = "s3bucketSuffix";
    public static final String INVENTORY_DEBUG_LOGGING_ENABLED_KEY = "inventoryDebugLoggingEnabled";
    
    /**
     * Captured once, so later System.setProperty calls are never seen; a field is null when its
     * property is absent.
     */
    private static final String APP_IDENTIFIER = System.getProperty(APP_IDENTIFIER_KEY);
    private static final String CLUSTER_NAME = System.getProperty(CLUSTER_NAME_KEY);
    private static final String SERVER_NAME = System.getProperty(SERVER_NAME_KEY);
    private static final String INVENTORY_DEBUG_LOGGING_ENABLED = System.getProperty(INVENTORY_DEBUG_LOGGING_ENABLED_KEY);
    private static final String S3_BUCKET_SUFFIX = System.getProperty(S3_BUCKET_SUFFIX_KEY);

    public static String getAppIdentifier() {
        return APP_IDENTIFIER;
    }

    public static String getS3BucketSuffix() {
        return S3_BUCKET_SUFFIX;
    }

    public static String getClusterName() {
        return CLUSTER_NAME;
    }

    public static String getServerName() {
        return SERVER_NAME;
    }

    public static String appendAppIdentifier(String url) {
        if (StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(APP_IDENTIFIER)) {
            // Chooses the separator by whether a query string exists: with identifier "web1", "/a"
            // becomes "/a?s=web1" and "/a?x=1" becomes "/a?x=1&s=web1".
            if (url.contains("?")) {
                url += "&s=" + getAppIdentifier();
            } else {
                url += "?s=" + getAppIdentifier();
            }
        }
        return url;
    }

    public static boolean isInventoryDebugLoggingEnabled() {
    	// Only "true" in any letter case enables it; a null or any other value means disabled.
    	return Boolean.parseBoolean(INVENTORY_DEBUG_LOGGING_ENABLED);
    }
}
