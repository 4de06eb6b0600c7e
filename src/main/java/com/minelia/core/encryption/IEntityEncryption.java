package com.minelia.core.encryption;

import org.springframework.data.util.Pair;

public interface IEntityEncryption {
    /**
     * Returns true if encryption handler supports passed entity otherwise false.
     */
    boolean supportsEntity(String entityName);

    /**
     * Returns Pair of encryption requirement and source code.
     */
    Pair<Boolean, String> isEncryptionRequired(Object entity) throws Exception;


    /**
     * The shown DefaultEncryptionHandler is the one implementation here that overrides this to
     * return true.
     */
    default boolean isDefault() {
        return false;
    }

    default boolean isNoSQLData() {
        return false;
    }
}
