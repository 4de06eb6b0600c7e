package com.minelia.core.utils;

import com.minelia.core.encryption.IEntityEncryption;
import com.minelia.core.encryption.service.impl.DefaultEncryptionHandler;

import org.springframework.context.ApplicationContext;
import org.springframework.data.util.Pair;

public class PIIEncryptionUtils {

    /**
     * Asks the context's IEntityEncryption handlers whether the entity is to be encrypted, and
     * with which source code. A handler that is not the default one and supports the entity's
     * name answers first; otherwise the default handler does.
     */
    public static Pair<Boolean, String> isEncryptionRequired(Object entity, ApplicationContext applicationContext) throws Exception {
        String entityName = entity.getClass().getSimpleName();
        IEntityEncryption defaultHandler = new DefaultEncryptionHandler();
        for (IEntityEncryption handler : applicationContext.getBeansOfType(IEntityEncryption.class).values()) {
            if (handler.isDefault()) {
                defaultHandler = handler;
            } else if (handler.supportsEntity(entityName)) {
                return handler.isEncryptionRequired(entity);
            }
        }
        return defaultHandler.isEncryptionRequired(entity);
    }
}
