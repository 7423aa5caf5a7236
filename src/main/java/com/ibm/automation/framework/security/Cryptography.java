/*
 * Encrypts and decrypts strings with AES in GCM mode, using a key passed around as Base64 text
 * that generateSecret produces and createSecretKey turns back into key material. encryptText
 * builds a random IV per message, calls aesEncrypt, and returns Base64 of the IV followed by the
 * ciphertext and tag. decryptText reverses that layout through aesDecrypt and, when the tag check
 * fails, retries the whole input as ciphertext under the class's constant iv. Both directions read
 * the same mutable static settings and the same additional authenticated data, so changing any of
 * them makes earlier output undecryptable.
 */
package com.ibm.automation.framework.security;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class for encrypting and decrypting text.
 *
 */
public class Cryptography {
	
	/**
	 * IV length in bits; encryptText and decryptText both divide it by 8, so 96 gives a 12-byte IV
	 * prefix.
	 */
	public static int IV_SIZE = 96;
	/**
	 * Tag length in bits; at 128 the cipher appends a 16-byte tag, which decryptText counts in its
	 * minimum input length.
	 */
	public static int TAG_BIT_LENGTH = 128; // must be one of {128, 120, 112, 104, 96}
	public static String ALGO_TRANSFORMATION_STRING = "AES/GCM/NoPadding";
	
	/**
	 * Authenticated but not encrypted; decryption must feed the same bytes or the tag check fails.
	 */
	private static final byte[] aadData = "com.ibm.automation.atris".getBytes(); // AAD
	
	//IV of messages that were encrypted without a per-message IV
	private static final byte[] iv = new byte[] {(byte)232, 102, (byte)194,  40, (byte)213,
			 100,  20,  80, 109, 109,  44, (byte)193, 
			(byte)147, (byte)249,  97,  60, (byte)156, (byte)181,  
			 60, (byte)174, (byte)213, (byte)150, (byte)211,  
			 45, (byte)239, (byte)203, (byte)233,  
			(byte)140, (byte)227, (byte)202, (byte)145,  82, 
			
			111, 102,  38, (byte)186,  96, (byte)217,  96, 
			117,  75, (byte)151,  59, (byte)210, 
			119,  10, (byte)248,  57, 112,  
			(byte)171, 114,  94, (byte)155, 
			 52,  85, 121,  63, 
			(byte)154, (byte)208, 
			126,  67, (byte)201, 
			 80, (byte)225,  48, (byte)131, 0, 57, 96, 99, 101, 
			(byte)198,  1, 
			(byte)216, (byte)231, (byte)246, 32, 
			(byte)238, 120,  51, 6, 33, 115, 
			29, 76, 
			(byte)151,  26, (byte)229, 
			(byte)225, (byte)193, 42, 18, (byte)205, 57,  
			(byte)211, (byte)155};
	/**
	 * Generate a cryptography secret. 
	 * @return cryptography secret 
	 */
	public String generateSecret() {
		// Stays null only if getInstance throws, and that path throws, so the encode below always
		// has a key.
		SecretKey aesKey = null;
		try {
			KeyGenerator keygen = KeyGenerator.getInstance("AES");
			aesKey = keygen.generateKey();
		}
		catch (NoSuchAlgorithmException noSuchAlgoExc) {
			throw new IllegalStateException("Key being request is for AES algorithm, but "
					+ "this cryptographic algorithm is not available in the environment.", noSuchAlgoExc);
		}
		// Raw key bytes as Base64, the exact form createSecretKey decodes for encryptText and
		// decryptText.
		return Base64.getEncoder().encodeToString(aesKey.getEncoded());
	}
	
	
	/**
	 * Encrypt the text using the provided crypto secret.
	 * @param message text to encrypt
	 * @param secret cryptography secret
	 * @return encrypted text
	 */
	public String encryptText(String message, String secret) {
		if (message == null) {
			throw new NullPointerException("Cannot encrypt message. Message is a null reference.");
		}
		
		if (secret == null) {
			throw new NullPointerException("Cannot encrypt message. Crypto secret is a null reference.");
		}
		
		SecretKey aesKey = createSecretKey(secret);
		
		// A new random IV on every call, so encrypting the same message twice gives different
		// output.
		byte[] messageIv = new byte[IV_SIZE / 8];
		new SecureRandom().nextBytes(messageIv);
		GCMParameterSpec gcmParamSpec = new GCMParameterSpec(TAG_BIT_LENGTH, messageIv);
		
		byte[] encryptedBytes = aesEncrypt(message, aesKey, gcmParamSpec, aadData);
		
		// Output layout is [IV][ciphertext][tag]; e.g. a 5-byte message gives 5+16=21 encrypted
		// bytes, 33 in total, 44 Base64 characters.
		byte[] output = new byte[messageIv.length + encryptedBytes.length];
		System.arraycopy(messageIv, 0, output, 0, messageIv.length);
		System.arraycopy(encryptedBytes, 0, output, messageIv.length, encryptedBytes.length);
		
		return Base64.getEncoder().encodeToString(output);
	}
	
	/**
	 * Decrypt the text using the provided crypto secret.
	 * @param encryptedMessage text to decrypt
	 * @param secret cryptography secret
	 * @return decrypted text 
	 */
	public String decryptText(String encryptedMessage, String secret) {
		if (encryptedMessage == null) {
			throw new NullPointerException("Cannot decrypt message. Encrypted message is a null reference.");
		}
		
		if (secret == null) {
			throw new NullPointerException("Cannot decrypt message. Crypto secret is a null reference.");
		}
		
		SecretKey aesKey = createSecretKey(secret);

		// Malformed Base64 throws IllegalArgumentException here, before any decryption is tried.
		byte[] encryptedBytes  = Base64.getDecoder().decode(encryptedMessage);
		
		int ivLength = IV_SIZE / 8;
		// Needs room for a 12-byte IV plus a 16-byte tag, 28 bytes at the defaults; shorter input
		// goes straight to the constant-IV attempt.
		if (encryptedBytes.length >= ivLength + TAG_BIT_LENGTH / 8) {
			byte[] messageIv = Arrays.copyOfRange(encryptedBytes, 0, ivLength);
			byte[] cipherBytes = Arrays.copyOfRange(encryptedBytes, ivLength, encryptedBytes.length);
			try {
				byte[] plainBytes = aesDecrypt(cipherBytes, aesKey,
						new GCMParameterSpec(TAG_BIT_LENGTH, messageIv), aadData);
				return new String(plainBytes, StandardCharsets.UTF_8);
			}
			catch (IllegalStateException exc) {
				// aesDecrypt wraps a failed tag check (AEADBadTagException, a BadPaddingException)
				// in IllegalStateException; only that cause falls through to the constant-IV
				// attempt, any other failure is rethrown.
				if (!(exc.getCause() instanceof BadPaddingException)) {
					throw exc;
				}
			}
		}

		// Second attempt treats the whole decoded input as ciphertext plus tag; if this also
		// fails, aesDecrypt's IllegalStateException reaches the caller.
		GCMParameterSpec gcmParamSpec = new GCMParameterSpec(TAG_BIT_LENGTH, iv);
		
		byte[] decryptedBytes = aesDecrypt(encryptedBytes, aesKey, gcmParamSpec, aadData);
		return new String(decryptedBytes, StandardCharsets.UTF_8);
	}
	
	/**
	 * No length check here; key bytes of a length AES rejects surface later as InvalidKeyException
	 * from cipher.init, wrapped in IllegalStateException.
	 */
	private SecretKey createSecretKey(String secret) {
		if (secret == null) {
			throw new NullPointerException("Cannot create secret key. Crypto secret is a null reference.");
		}
		
		// Throws IllegalArgumentException if the secret is not valid Base64.
		byte[] secretBytes = Base64.getDecoder().decode(secret);
		return new SecretKeySpec(secretBytes, 0, secretBytes.length, "AES");
	}
	
	/**
	 * Encrypt message using AES
	 * @param message text to encrypt
	 * @param aesKey AES key
	 * @param gcmParamSpec GCM parameters
	 * @param aadData additional authenticated data
	 * @return encrypted bytes
	 */
	public static byte[] aesEncrypt(String message, 
			SecretKey aesKey, GCMParameterSpec gcmParamSpec, byte[] aadData) {
		
		// A fresh Cipher per call, so calls share no cipher state; the steps must run as init,
		// then updateAAD, then doFinal.
		Cipher cipher = null;
		
		try {
			cipher = Cipher.getInstance(ALGO_TRANSFORMATION_STRING);
		}
		catch (NoSuchAlgorithmException noSuchAlgoExc) {
			throw new IllegalStateException("Could not encrypt. Algorithm being requested is not available in this environment." ,
					noSuchAlgoExc);
		}
		catch (NoSuchPaddingException noSuchPaddingExc) {
			throw new IllegalStateException("Could not encrypt. Padding Scheme being requested is not available this environment." ,
					noSuchPaddingExc);
			
		}
		
		try {
			// The IV and tag length come from gcmParamSpec; an unsupported tag length is reported
			// as InvalidAlgorithmParameterException.
			cipher.init(Cipher.ENCRYPT_MODE, aesKey, gcmParamSpec, new SecureRandom());
		}
		catch (InvalidKeyException invalidKeyExc) {
			throw new IllegalStateException("Could not encrypt. Key being used is not valid. It could be due to invalid encoding." ,
					invalidKeyExc);
			
		}
		catch (InvalidAlgorithmParameterException invalidAlgoParamExc) {
			throw new IllegalStateException("Could not encrypt. Algorithm parameters being specified are not valid.",
					invalidAlgoParamExc);
			
		}
		
		byte[] cipherTextInByteArr = null;
		try {
			// GCM requires the additional authenticated data after init and before any message
			// bytes.
			cipher.updateAAD(aadData);
		}
		catch (IllegalArgumentException illegalArgumentExc) {
			throw new IllegalStateException("Could not encrypt. Byte array might be null.", illegalArgumentExc);
		}
		catch (IllegalStateException illegalStateExc) {
			throw new IllegalStateException("Could not encrypt. CIpher is in an illegal state.", illegalStateExc);
		}
		catch (UnsupportedOperationException unsupportedExc) {
			throw new IllegalStateException("Could not encrypt. Provider might not be supporting this method.", unsupportedExc);
		}
		
		try {
			// UTF-8 here matches the UTF-8 decoding in decryptText; the returned array is
			// ciphertext with the tag appended.
			cipherTextInByteArr = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
		}
		catch (IllegalBlockSizeException illegalBlockSizeExc) {
			throw new IllegalStateException("Could not encrypt due to block size.", illegalBlockSizeExc);
		}
		catch (BadPaddingException badPaddingExc) {
			throw new IllegalStateException("Could not encrypt due to padding scheme.", badPaddingExc);
		}
		
		return cipherTextInByteArr;
	}
	
	/**
	 * Decrypt using AES
	 * @param encryptedMessage message to decrypt
	 * @param aesKey AES key
	 * @param gcmParamSpec GCM parameters 
	 * @param aadData additional authenticated data
	 * @return decrypted message
	 */
	private static byte[] aesDecrypt(byte[] encryptedMessage, 
			SecretKey aesKey, GCMParameterSpec gcmParamSpec, byte[] aadData) {
		
		// Mirrors aesEncrypt step for step; every checked failure becomes IllegalStateException
		// with the original exception as its cause.
		Cipher cipher = null;
		
		try {
			cipher = Cipher.getInstance(ALGO_TRANSFORMATION_STRING);
		}
		catch (NoSuchAlgorithmException noSuchAlgoExc) {
			throw new IllegalStateException(String.format("Could not descrypt. Algorithm '%s' requested is not available in environment.", ALGO_TRANSFORMATION_STRING) ,
					noSuchAlgoExc);
		}
		catch (NoSuchPaddingException noSuchPaddingExc) {
			throw new IllegalStateException("Could not descrypt. Padding scheme being requested is not available in environment." ,
					noSuchPaddingExc);
			
		}
		
		
		try {
			cipher.init(Cipher.DECRYPT_MODE, aesKey, gcmParamSpec, new SecureRandom());
		}
		catch (InvalidKeyException invalidKeyExc) {
			throw new IllegalStateException("Could not descrypt. Key being used is not valid. It could be due to invalid encoding, "
					+ "wrong length or uninitialized.", invalidKeyExc);
			
		}
		catch (InvalidAlgorithmParameterException invalidParamSpecExc) {
			throw new IllegalStateException("Could not descrypt. Algorithm Param being used is not valid." , invalidParamSpecExc);
		}
		
		byte[] plainTextInByteArr = null;
		try {
			// Must receive the same bytes, in the same position before the data, as in aesEncrypt.
			cipher.updateAAD(aadData);
		}
		catch (IllegalArgumentException illegalArgumentExc) {
			throw new IllegalStateException("Could not descrypt.", illegalArgumentExc);
		} 
		catch (IllegalStateException illegalStateExc) {
			throw new IllegalStateException("Could not descrypt. Cipher is in an illegal state.", illegalStateExc);
		}
		
		try {
			// Verifies the tag over the ciphertext and the additional data before returning any
			// plaintext; a wrong key, IV or data fails here.
			plainTextInByteArr = cipher.doFinal(encryptedMessage);
		}
		catch (IllegalBlockSizeException illegalBlockSizeExc) {
			throw new IllegalStateException("Could not descrypt due to block size ", illegalBlockSizeExc);
		}
		catch (BadPaddingException badPaddingExc) {
			// This wrapping is what decryptText inspects through getCause to decide whether to
			// retry with the constant IV.
			throw new IllegalStateException("Could not descrypt due to padding scheme.", badPaddingExc);
		}
		
		return plainTextInByteArr;
	}
	

}
