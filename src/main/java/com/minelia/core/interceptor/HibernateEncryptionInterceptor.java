/*
 * Hibernate interceptor that encrypts the @Encrypt String fields of @Encryptable entities on
 * insert and update, and decrypts String properties when such entities load. onSave and
 * onFlushDirty go through handleEntityEncryption, which asks PIIEncryptionUtils whether encryption
 * is needed and with which source code, then encryptDataInternal writes ciphertext into both
 * Hibernate's state array and the entity's field. onLoad decrypts each non-null String property in
 * the loaded state. An encryption failure aborts the operation with a CallbackException; a
 * decryption failure is only logged and loading goes on.
 */
package com.minelia.core.interceptor;

import com.minelia.core.annotation.Encrypt;
import com.minelia.core.annotation.Encryptable;
import com.minelia.core.annotation.EncryptionPolicy;
import com.minelia.core.encryption.service.IEncryptionService;
import com.minelia.core.utils.PIIEncryptionUtils;
import com.minelia.core.utils.StringUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.hibernate.CallbackException;
import org.hibernate.EmptyInterceptor;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.util.Pair;

public class HibernateEncryptionInterceptor extends EmptyInterceptor {

    private static final long serialVersionUID = -667778885444L;
    private static final Logger LOG = LoggerFactory.getLogger(HibernateEncryptionInterceptor.class);

    /**
     * Field injection, so it is set only when Spring manages this instance; it is passed to
     * PIIEncryptionUtils.
     */
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Set only by the one-argument constructor; the no-argument constructor leaves it null.
     */
    private IEncryptionService encryptionService;

    public HibernateEncryptionInterceptor() {
        super();
    }

    public HibernateEncryptionInterceptor(IEncryptionService encryptionService) {
        super();
        this.encryptionService = encryptionService;
    }

    @Override
    public boolean onLoad(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        boolean isUpdated = false;
        try {
            isUpdated = handleEntityDecryption(entity, id, state, propertyNames, types);
        } catch (Exception e) {
            LOG.error("Exception found in entity decryption: {}", e);
        }
        return isUpdated;
    }

    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        boolean isUpdated = false;
        try {
            isUpdated = handleEntityEncryption(entity, id, state, propertyNames, types);
        } catch (Exception e) {
            LOG.error("Exception found in entity encryption: {}", e);
            // Rethrown so that Hibernate stops the save instead of going on with the state as it
            // is.
            throw new CallbackException("Entity encryption failed", e);
        }
        return isUpdated;
    }

    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
        boolean isUpdated = false;
        try {
            // Only currentState is rewritten; it holds the values Hibernate will write in the
            // update.
            isUpdated = handleEntityEncryption(entity, id, currentState, propertyNames, types);
        } catch (Exception e) {
            LOG.error("Exception found in entity encryption: {}", e);
            throw new CallbackException("Entity encryption failed", e);
        }
        return isUpdated;
    }

    private boolean handleEntityEncryption(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) throws Exception {
        if (entity.getClass().isAnnotationPresent(Encryptable.class)) {
            Pair<Boolean, String> isEncryptionRequired = PIIEncryptionUtils.isEncryptionRequired(entity, applicationContext);
            if (isEncryptionRequired.getFirst()) {
                // The policy comes from the entity class's own @Encryptable annotation.
                EncryptionPolicy encryptionPolicy = entity.getClass().getAnnotation(Encryptable.class).policy();
                encryptDataInternal(entity, id, state, propertyNames, types, isEncryptionRequired.getSecond(), encryptionPolicy);
                return true;
            }
        }
        return false;
    }

    private boolean handleEntityDecryption(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) throws Exception {
        if (entity.getClass().isAnnotationPresent(Encryptable.class)) {
            decryptInternal(entity, id, state, propertyNames, types);
            return true;
        }
        return false;
    }

    private void encryptDataInternal(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types, String sourceCode, EncryptionPolicy encryptionPolicy) throws IllegalAccessException {
        // getDeclaredFields gives only this class's fields, so @Encrypt fields inherited from a
        // superclass are not encrypted.
        Field[] fields = entity.getClass().getDeclaredFields();
        long start = System.currentTimeMillis();
        for (Field field : fields) {
            if (field.isAnnotationPresent(Encrypt.class)) {
                field.setAccessible(true);
                // The field name must match a mapped property name; otherwise the index is -1 and
                // the types lookup throws, which onSave and onFlushDirty turn into a
                // CallbackException.
                int fieldIndex = Arrays.asList(propertyNames).indexOf(field.getName());
                // The cast means each @Encrypt field must be declared as a String.
                String plainText = (String) field.get(entity);
                if (plainText != null && types[fieldIndex].getReturnedClass().getSimpleName().equals("String")) {
                    // After a save or flush the entity holds ciphertext; decrypt gives its plaintext back and
                    // leaves plaintext as it is, so that a later flush encrypts each value once.
                    plainText = encryptionService.decrypt(plainText);
                    String cipherText;
                    // Source-key encryption needs both the SOURCE policy and a non-empty source
                    // code; with SOURCE and "" the static key is used.
                    if (encryptionPolicy.equals(EncryptionPolicy.SOURCE) && !StringUtils.isEmpty(sourceCode)) {
                        cipherText = encryptionService.encryptSourceData(plainText, sourceCode);
                    } else {
                        cipherText = encryptionService.encryptThroughStaticKey(plainText);
                    }
                    // state is what Hibernate writes; setting the field as well keeps the entity
                    // in step with it.
                    state[fieldIndex] = cipherText;
                    field.set(entity, cipherText);
                }
            }
        }
        long end = System.currentTimeMillis();
        // Elapsed milliseconds for all the fields of this entity.
        LOG.info("Time taken for encryption of data {}", end - start);
    }

    private void decryptInternal(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        // Every non-null String property is passed to decrypt, not only @Encrypt ones; this relies
        // on decrypt giving plaintext back as it is.
        for (int i = 0; i < types.length; i++) {
            if (state[i] != null && types[i].getReturnedClass().getSimpleName().equals("String")) {
                state[i] = encryptionService.decrypt(state[i].toString());
            }
        }
    }


}
