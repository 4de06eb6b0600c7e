package com.minelia.core.utils;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoUtils {

	private static final Logger LOG = LoggerFactory.getLogger(CryptoUtils.class);

	private static final String ENCRYPTION_SCHEME = "DESede";
	private static final String UNICODE_FORMAT = "UTF8";
	private static final String AES_ENCRYPTION_SCHEME = "AES/ECB/PKCS5Padding";


	/**
	 * Encrypts the specified plain text.
	 * This function uses the DESEde encryption scheme.
	 *
	 * @deprecated
	 * This function uses DESEde scheme for encryption and not AES/ECB/PKCS5Padding scheme.
	 * Hence DESEde scheme should not be used.
	 *
	 * @param plaintext The plain text to encrypt.
	 * @param encryptionKey Encryption key to use.
	 * @return The encrypted, Base64-encoded ciphertext.
	 * @throws IllegalStateException if encryption fails, for example for a missing key.
	 */
	@Deprecated
	public static String encrypt(String plaintext, String encryptionKey) {
		if (StringUtils.isBlank(plaintext)) {
			return plaintext;
		}

		try {
			Cipher cipher = Cipher.getInstance(ENCRYPTION_SCHEME);
			cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(encryptionKey));

			byte[] clearText = plaintext.getBytes(UNICODE_FORMAT);
			byte[] cipherText = cipher.doFinal(clearText);

			return Base64.encodeBase64String(cipherText);
		} catch (Exception e) {
			LOG.error("[Crypto] Unable to encrypt plaintext.", e);
			throw new IllegalStateException("[Crypto] Unable to encrypt plaintext.", e);
		}
	}

	/**
	 * Encrypts the specified plain text.
	 * This function uses the DESEde encryption scheme.
	 *
	 * @deprecated
	 * This function uses DESEde scheme for encryption and not AES/ECB/PKCS5Padding scheme.
	 * Hence DESEde scheme should not be used.
	 *
	 * @param unencryptedInt The unencrypted int to encrypt.
	 * @param encryptionKey Encryption key to use.
	 * @return The encrypted, Base64-encoded ciphertext.
	 * @throws IllegalStateException if encryption fails, for example for a missing key.
	 */
	@Deprecated
	public static String encrypt(int unencryptedInt, String encryptionKey) {
		return encrypt(String.valueOf(unencryptedInt), encryptionKey);
	}

	/**
	 * Decrypts the specified ciphertext.
	 * This function uses the DESEde encryption scheme.
	 *
	 * @deprecated
	 * This function uses DESEde scheme for encryption and not AES/ECB/PKCS5Padding scheme.
	 * Hence DESEde scheme should not be used.
	 *
	 * @param ciphertext The Base64-encoded ciphertext to decrypt.
	 * @param encryptionKey Encryption key to use.
	 * @return The decrypted plaintext or the original ciphertext if decryption fails.
	 */
	@Deprecated
	public static String decrypt(String ciphertext, String encryptionKey) {
		if (StringUtils.isBlank(ciphertext)) {
			return ciphertext;
		}

		try {
			Cipher cipher = Cipher.getInstance(ENCRYPTION_SCHEME);
			cipher.init(Cipher.DECRYPT_MODE, getSecretKey(encryptionKey));
			Base64 base64decoder = new Base64();

			byte[] cipherText = base64decoder.decode(ciphertext);
			byte[] clearText = cipher.doFinal(cipherText);

			return new String(clearText, UNICODE_FORMAT);
		} catch (Exception e) {
			LOG.error("[Crypto] Unable to decrypt ciphertext.", e);
			return ciphertext;
		}
	}

	/** @deprecated This function uses DESEde encryption scheme for encryption, it should not be used.
	 */
	@Deprecated
	private static SecretKey getSecretKey(String encryptionKey) throws InvalidKeyException {
		SecretKey key;

		try {
			byte[] keyAsBytes = encryptionKey.getBytes(UNICODE_FORMAT);

			KeySpec keySpec = new DESedeKeySpec(keyAsBytes);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ENCRYPTION_SCHEME);
			key = keyFactory.generateSecret(keySpec);
		} catch (Exception e) {
			throw new InvalidKeyException("Internal error in generating secret key", e);
		}

		return key;
	}

	/**
	 * Encrypts the specified plain text.
	 * This function uses the AES/ECB/PKCS5Padding encryption scheme.
	 *
	 * @param plaintext The plain text to encrypt.
	 * @param secret secret to use for encryption  .
	 * @return The encrypted, Base64-encoded ciphertext.
	 * @throws IllegalStateException if encryption fails, for example for a missing secret.
	 */
	public static String encryptAES(String plaintext, String secret) {
		if (StringUtils.isBlank(plaintext)) {
			return plaintext;
		}

		try {
			Cipher cipher = Cipher.getInstance(AES_ENCRYPTION_SCHEME);
			cipher.init(Cipher.ENCRYPT_MODE, getSecretKeyAES(secret));

			return Base64.encodeBase64String(cipher.doFinal(plaintext.getBytes("UTF-8")));
		} catch (Exception e) {
			LOG.error("[Crypto] Unable to encrypt plaintext.", e);
			throw new IllegalStateException("[Crypto] Unable to encrypt plaintext.", e);
		}
	}

	/**
	 * Decrypts the specified ciphertext.
	 * This function uses the AES/ECB/PKCS5Padding encryption scheme.
	 *
	 * @param ciphertext The Base64-encoded ciphertext to decrypt.
	 * @param secret secret to use for decryption.
	 * @return The decrypted plaintext or the original ciphertext if decryption fails.
	 */
	public static String decryptAES(String ciphertext, String secret) {
		if (StringUtils.isBlank(ciphertext)) {
			return ciphertext;
		}

		try {
			Cipher cipher = Cipher.getInstance(AES_ENCRYPTION_SCHEME);
			cipher.init(Cipher.DECRYPT_MODE, getSecretKeyAES(secret));

			return new String(cipher.doFinal(Base64.decodeBase64(ciphertext)), "UTF-8");
		} catch (Exception e) {
			LOG.error("[Crypto] Unable to decrypt ciphertext.", e);
			return ciphertext;
		}
	}

	/**
	 * Encrypts the specified BigInteger.
	 * This function uses the AES/ECB/PKCS5Padding encryption scheme.
	 *
	 * @param num The BigInteger to encrypt.
	 * @param secret secret to use for encryption  .
	 * @return The encrypted BigInteger.
	 * @throws IllegalStateException if encryption fails, for example for a missing secret.
	 */
	public static BigInteger encryptAES(BigInteger num, String secret)
	{
		if(Objects.isNull(num))
			return num;


		try {
			Cipher cipher = Cipher.getInstance(AES_ENCRYPTION_SCHEME);
			cipher.init(Cipher.ENCRYPT_MODE, getSecretKeyAES(secret));

			byte [] numByteArray = num.toByteArray();
			byte [] cipherByteArray = cipher.doFinal(numByteArray);
			byte []  base64byteArray = Base64.encodeBase64(cipherByteArray);

			return new BigInteger(base64byteArray);
		} catch (Exception e) {
			System.out.println("[Crypto] Unable to encrypt Integer.");
			throw new IllegalStateException("[Crypto] Unable to encrypt Integer.", e);
		}
	}

	/**
	 * Decrypts the specified BigInteger.
	 * This function uses the AES/ECB/PKCS5Padding decryption scheme.
	 *
	 * @param num The BigInteger to decrypt.
	 * @param secret secret to use for decryption  .
	 * @return The decrypted BigInteger or the original number if decryption fails.
	 */
	public static BigInteger decryptAES(BigInteger num, String secret)
	{
		if(Objects.isNull(num))
			return num;

		try {
			Cipher cipher = Cipher.getInstance(AES_ENCRYPTION_SCHEME);
			cipher.init(Cipher.DECRYPT_MODE, getSecretKeyAES(secret));

			byte [] base64byteArray = num.toByteArray();
			byte [] cipherByteArray = Base64.decodeBase64(base64byteArray);
			byte [] clearByteArray = cipher.doFinal(cipherByteArray);

			return new BigInteger(clearByteArray);
		} catch (Exception e) {
			System.out.println("[Crypto] Unable to decrypt cipher Integer.");
			return num;
		}

	}

	private static SecretKey getSecretKeyAES(String encryptionKey) throws InvalidKeyException {
		SecretKey key;

		try {
			byte[] keyAsBytes = encryptionKey.getBytes(UNICODE_FORMAT);
			//This hardcoded value of 32 bytes is used to ensure secret key is of 256 bit.
			keyAsBytes = Arrays.copyOf(keyAsBytes, 32); // use keys with 256 bits or reduce the value to 128
			key = new SecretKeySpec(keyAsBytes, "AES");
		} catch (Exception e) {
			throw new InvalidKeyException("Internal error in generating secret key", e);
		}

		return key;
	}
}
