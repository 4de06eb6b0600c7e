/*
 * Fallback entity-encryption handler: it accepts every entity name, always asks for encryption
 * with an empty source code, and marks itself as the default through isDefault.
 */
package com.minelia.core.encryption.service.impl;

import com.minelia.core.encryption.IEntityEncryption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;

@Service
public class DefaultEncryptionHandler implements IEntityEncryption {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultEncryptionHandler.class);


    @Override
    public boolean supportsEntity(String entityName) {
        return true;
    }

    @Override
    public Pair<Boolean, String> isEncryptionRequired(Object entity) throws Exception {
        // The empty source code fails the interceptors' non-empty test, so a value encrypted with
        // this pair takes the static-key path.
        return Pair.of(true, "");
    }

    @Override
    public boolean isDefault() {
        return true;
    }
}
