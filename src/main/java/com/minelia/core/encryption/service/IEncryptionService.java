package com.minelia.core.encryption.service;

public interface IEncryptionService {

    /**
     * The two-argument overload below is the one both interceptors call when the policy is SOURCE.
     */
    String encryptSourceData(String plainText, String sourceCode, String srcKeyValue, int version);

    String encryptSourceDataForStaticKey(String plainText, String source, String srcKeyValue);

    String encryptSourceData(String plainText, String sourceCode);

    String encryptSourceDataForExports(String plainText, String sourceCode, String srcKeyValue);

    String encryptThroughStaticKey(String plainText);

    /**
     * The interceptors pass values produced by both the source-key and static-key paths to this
     * one method, and plaintext too, which it gives back as it is.
     */
    String decrypt(String cipherText);
}
