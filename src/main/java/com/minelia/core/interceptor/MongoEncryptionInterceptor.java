/*
 * Spring Data MongoDB listener that encrypts the @Encrypt String fields of @Encryptable documents
 * before they are converted for storage and decrypts them after a read. Both directions walk the
 * object graph: a field marked @Encryptable is a nested object handled by recursion, and a field
 * marked @EncryptableList is a collection whose @Encryptable elements are handled the same way.
 * The source code that PIIEncryptionUtils gives for the top-level document is reused at every
 * depth, but each object's own @Encryptable policy chooses source key or static key. Encryption
 * errors become an IllegalStateException that stops the save; decryption errors are only logged.
 */
package com.minelia.core.interceptor;

import com.minelia.core.annotation.Encrypt;
import com.minelia.core.annotation.Encryptable;
import com.minelia.core.annotation.EncryptableList;
import com.minelia.core.annotation.EncryptionPolicy;
import com.minelia.core.encryption.service.IEncryptionService;
import com.minelia.core.utils.PIIEncryptionUtils;
import com.minelia.core.utils.StringUtils;

import java.lang.reflect.Field;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.mongodb.core.mapping.event.AbstractMongoEventListener;
import org.springframework.data.mongodb.core.mapping.event.AfterConvertEvent;
import org.springframework.data.mongodb.core.mapping.event.BeforeConvertEvent;
import org.springframework.data.util.Pair;

public class MongoEncryptionInterceptor<E> extends AbstractMongoEventListener<E> {

    private static final Logger LOG = LoggerFactory.getLogger(MongoEncryptionInterceptor.class);

    /**
     * Field injection; these are set only when Spring manages this listener.
     */
    @Autowired
    IEncryptionService commonEncryptionService;

    @Autowired
    private ApplicationContext applicationContext;

    @Override
    public void onBeforeConvert(BeforeConvertEvent<E> event) {
        // Runs before the object is mapped to the stored document, so the stored form holds
        // ciphertext and the object keeps it after the save.
        handleEntityEncryption(event.getSource());

    }

    @Override
    public void onAfterConvert(AfterConvertEvent<E> event) {
        // The source here is the object just built from the stored document.
        handleEntityDecryption(event.getSource());
    }

    private void handleEntityEncryption(Object source) {
        try {
            if (source.getClass().isAnnotationPresent(Encryptable.class)) {
                Pair<Boolean, String> isEncryptionRequired = PIIEncryptionUtils.isEncryptionRequired(source, applicationContext);
                if (isEncryptionRequired.getFirst()) {
                    encryptDataInternal(source, isEncryptionRequired);
                }
            }
        } catch (Exception e) {
            LOG.error("Exception occurred while encrypting mongo entity.", e);
            // Rethrown so that the save fails instead of storing the values as they are.
            throw new IllegalStateException("Exception occurred while encrypting mongo entity.", e);
        }
    }

    private void encryptDataInternal(Object source, Pair<Boolean, String> isEncryptionRequired) throws IllegalAccessException {
        // A null nested object has nothing to encrypt.
        if (source != null && source.getClass().isAnnotationPresent(Encryptable.class)) {
            Field[] fields = source.getClass().getDeclaredFields();
            for (Field field : fields) {
                // Opened on every field, since any of them may be read or set below.
                field.setAccessible(true);
                // A nested object is visited by recursion; it is skipped there when it is null or
                // its class lacks @Encryptable.
                if (field.isAnnotationPresent(Encryptable.class)) {
                    encryptDataInternal(field.get(source), isEncryptionRequired);
                } else if (field.isAnnotationPresent(EncryptableList.class) && field.get(source) != null) {
                    // A null element in the collection makes obj.getClass() throw, which
                    // handleEntityEncryption turns into an IllegalStateException.
                    for (Object obj : ((Collection) field.get(source))) {
                        if (obj.getClass().isAnnotationPresent(Encryptable.class)) {
                            encryptDataInternal(obj, isEncryptionRequired);
                        }
                    }
                } else if (field.isAnnotationPresent(Encrypt.class)) {
                    String plainText = (String) field.get(source);
                    if (plainText != null) {
                        // After a save the object holds ciphertext; decrypt gives its plaintext back and leaves
                        // plaintext as it is, so that saving the object again encrypts each value once.
                        plainText = commonEncryptionService.decrypt(plainText);
                        String sourceCode = isEncryptionRequired.getSecond();
                        // The policy is that of the object holding the field, which may be a
                        // nested one, not the top-level document.
                        EncryptionPolicy encryptionPolicy = source.getClass().getAnnotation(Encryptable.class).policy();
                        String cipherText;
                        // Source-key encryption needs both the SOURCE policy and a non-empty
                        // source code; otherwise the static key is used.
                        if (encryptionPolicy.equals(EncryptionPolicy.SOURCE) && !StringUtils.isEmpty(sourceCode)) {
                            cipherText = commonEncryptionService.encryptSourceData(plainText, sourceCode);
                        } else {
                            cipherText = commonEncryptionService.encryptThroughStaticKey(plainText);
                        }
                        field.set(source, cipherText);
                    }
                }
            }
        }

    }


    private void handleEntityDecryption(Object source) {
        try {
            // Only the top level is checked here; decryptDataInternal checks each nested object
            // again.
            if (source.getClass().isAnnotationPresent(Encryptable.class)) {
                decryptDataInternal(source);
            }
        } catch (Exception e) {
            LOG.error("Exception occurred while decrypting mongo entity.", e);
        }
    }

    private void decryptDataInternal(Object source) throws IllegalAccessException {
        if (source != null && source.getClass().isAnnotationPresent(Encryptable.class)) {
            Field[] fields = source.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                if (field.isAnnotationPresent(Encryptable.class)) {
                    decryptDataInternal(field.get(source));
                } else if (field.isAnnotationPresent(EncryptableList.class) && field.get(source) != null) {
                    // Same traversal as encryption, so nested objects and list elements are
                    // decrypted as they were encrypted.
                    for (Object obj : ((Collection) field.get(source))) {
                        if (obj.getClass().isAnnotationPresent(Encryptable.class)) {
                            decryptDataInternal(obj);
                        }
                    }
                } else if (field.isAnnotationPresent(Encrypt.class)) {
                    String cipherText = (String) field.get(source);
                    if (cipherText != null) {
                        // Only @Encrypt fields are decrypted here, whereas the Hibernate
                        // interceptor decrypts every String property.
                        field.set(source, commonEncryptionService.decrypt(cipherText));
                    }
                }
            }
        }
    }
}
