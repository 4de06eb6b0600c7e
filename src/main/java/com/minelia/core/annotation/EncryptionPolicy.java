/*
 * Has two policy values; Encryptable falls back to STATIC when no policy is given.
 */
package com.minelia.core.annotation;

public enum EncryptionPolicy {
    SOURCE, STATIC
}
