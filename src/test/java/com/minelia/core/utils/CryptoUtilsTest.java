/*
 * Checks the AES and DESede round trips of CryptoUtils, and how it answers blank, null or wrongly
 * keyed input and failed encryption.
 */
package com.minelia.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class CryptoUtilsTest {

    @Test
    void aesRoundTripsTextAndBigInteger() {
        String cipherText = CryptoUtils.encryptAES("card 4111", "aes-key");
        assertNotEquals("card 4111", cipherText);
        assertEquals("card 4111", CryptoUtils.decryptAES(cipherText, "aes-key"));

        BigInteger number = new BigInteger("9876543210123456789");
        // The BigInteger overload gives a BigInteger back, so a number stays a number.
        BigInteger cipherNumber = CryptoUtils.encryptAES(number, "aes-key");
        assertNotEquals(number, cipherNumber);
        assertEquals(number, CryptoUtils.decryptAES(cipherNumber, "aes-key"));
    }

    @Test
    @SuppressWarnings("deprecation")
    void desedeRoundTrips() {
        String key = "a-24-byte-long-desede-key";
        // An int goes in, and its decimal text comes back on decryption.
        String cipherText = CryptoUtils.encrypt(4711, key);
        assertNotEquals("4711", cipherText);
        assertEquals("4711", CryptoUtils.decrypt(cipherText, key));
    }

    @Test
    @SuppressWarnings("deprecation")
    void blankTextAndWrongKeysGiveTheInputBack() {
        // Blank text is handed back unencrypted, null decrypts to null, and a wrong key hands the
        // ciphertext back rather than throwing.
        assertEquals("  ", CryptoUtils.encryptAES("  ", "aes-key"));
        assertNull(CryptoUtils.decrypt(null, "a-24-byte-long-desede-key"));
        String cipherText = CryptoUtils.encryptAES("card 4111", "aes-key");
        assertEquals(cipherText, CryptoUtils.decryptAES(cipherText, "other-key"));
    }

    @Test
    @SuppressWarnings("deprecation")
    void failedEncryptionThrowsInsteadOfGivingThePlaintextBack() {
        // Unlike decryption, a failed encryption throws IllegalStateException. Here that happens
        // for a null AES key in both AES overloads and for a short DESede key.
        assertThrows(IllegalStateException.class, () -> CryptoUtils.encryptAES("card 4111", null));
        assertThrows(IllegalStateException.class, () -> CryptoUtils.encryptAES(BigInteger.TEN, null));
        assertThrows(IllegalStateException.class, () -> CryptoUtils.encrypt("4711", "short"));
    }
}
