package com.minelia.core.utils;

import org.apache.commons.codec.digest.DigestUtils;

public class EncryptionUtils {

    /**
     * Hex MD5 digest of the text's UTF-8 bytes.
     */
    public static String md5Encode(String text) {
        return DigestUtils.md5Hex(text);
    }
}
