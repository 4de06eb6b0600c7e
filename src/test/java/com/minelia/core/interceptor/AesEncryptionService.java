/*
 * Supplies the IEncryptionService used by the interceptor tests, built on CryptoUtils AES. It
 * encrypts with the static key or with the key mapped to a source code, and decrypts by trying
 * each key. The three extra overloads throw UnsupportedOperationException, so any test that
 * reaches them fails.
 */
package com.minelia.core.interceptor;

import com.minelia.core.encryption.service.IEncryptionService;
import com.minelia.core.utils.CryptoUtils;

import java.util.List;
import java.util.Map;

/**
 * The calling application's encryption service as the tests supply it: AES through CryptoUtils
 * with one static key and one key per source code. Decryption tries each key in turn.
 */
public class AesEncryptionService implements IEncryptionService {

    public static final String STATIC_KEY = "static-key";
    public static final String SOURCE = "SRC1";
    public static final String SOURCE_KEY = "source-one-key";
    private static final Map<String, String> SOURCE_KEYS = Map.of(SOURCE, SOURCE_KEY);

    @Override
    public String encryptSourceData(String plainText, String sourceCode) {
        // A source code with no entry, e.g. "NOPE", gets a null key and throws
        // IllegalArgumentException; the Hibernate test uses this to abort a save.
        String key = SOURCE_KEYS.get(sourceCode);
        if (key == null) {
            throw new IllegalArgumentException("No key for source " + sourceCode);
        }
        return CryptoUtils.encryptAES(plainText, key);
    }

    @Override
    public String encryptThroughStaticKey(String plainText) {
        return CryptoUtils.encryptAES(plainText, STATIC_KEY);
    }

    @Override
    public String decrypt(String cipherText) {
        // The static key is tried first, then the SRC1 key.
        for (String key : List.of(STATIC_KEY, SOURCE_KEY)) {
            String plainText = CryptoUtils.decryptAES(cipherText, key);
            // A result equal to the input counts as failure with this key, so the loop moves on.
            // If no key changes the text, the text is returned unchanged.
            if (!plainText.equals(cipherText)) {
                return plainText;
            }
        }
        return cipherText;
    }

    @Override
    public String encryptSourceData(String plainText, String sourceCode, String srcKeyValue, int version) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String encryptSourceDataForStaticKey(String plainText, String source, String srcKeyValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String encryptSourceDataForExports(String plainText, String sourceCode, String srcKeyValue) {
        throw new UnsupportedOperationException();
    }
}
