/*
 * Tests check Cryptography's encryptText/decryptText pair and its static aesEncrypt: round trips,
 * fresh output on each call, decryption of messages sealed with the class's private fixed IV and
 * AAD, and failure behaviour. Each test makes its own secret with generateSecret. privateBytes
 * reads private static byte arrays by reflection so a test can rebuild that fixed-IV form outside
 * the class.
 */
package com.ibm.automation.framework.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

public class CryptographyTest {

	private final Cryptography cryptography = new Cryptography();

	/**
	 * Passing null to field.get works only because the named field is static; the cast assumes it
	 * holds a byte[].
	 */
	private static byte[] privateBytes(String name) throws ReflectiveOperationException {
		Field field = Cryptography.class.getDeclaredField(name);
		field.setAccessible(true);
		return (byte[]) field.get(null);
	}

	@Test
	public void generateSecretGivesNewAesKeys() {
		String secret = cryptography.generateSecret();
		int length = Base64.getDecoder().decode(secret).length;
		// The decoded secret must have an AES key size: 16, 24 or 32 bytes.
		assertTrue(length == 16 || length == 24 || length == 32);
		assertNotEquals(secret, cryptography.generateSecret());
	}

	@Test
	public void encryptThenDecryptGivesTextsBack() {
		String secret = cryptography.generateSecret();
		// The empty string and the non-ASCII text cover zero-length input and multi-byte UTF-8
		// characters.
		for (String text : List.of("", "hello world", "A longer text, with punctuation: 1234567890!", "Gr\u00fc\u00dfe, caf\u00e9")) {
			assertEquals(text, cryptography.decryptText(cryptography.encryptText(text, secret), secret));
		}
		// The same text and secret must give different ciphertexts, so encryptText cannot use one
		// IV for every call.
		assertNotEquals(cryptography.encryptText("same", secret), cryptography.encryptText("same", secret));
	}

	@Test
	public void decryptsMessagesMadeWithTheFixedIv() throws ReflectiveOperationException {
		String secret = cryptography.generateSecret();
		SecretKeySpec key = new SecretKeySpec(Base64.getDecoder().decode(secret), "AES");
		// Uses the class's own tag length and private IV so that the messages built below match
		// its fixed-IV format.
		GCMParameterSpec fixed = new GCMParameterSpec(Cryptography.TAG_BIT_LENGTH, privateBytes("iv"));
		byte[] aad = privateBytes("aadData");
		for (String text : List.of("short", "a message longer than twelve bytes", "caf\u00e9")) {
			byte[] encrypted = Cryptography.aesEncrypt(text, key, fixed, aad);
			assertEquals(text, cryptography.decryptText(Base64.getEncoder().encodeToString(encrypted), secret));
		}
	}

	@Test
	public void aesEncryptUsesTheCallersKeyIvAndAad() throws Exception {
		SecretKeySpec key = new SecretKeySpec(new byte[32], "AES");
		GCMParameterSpec spec = new GCMParameterSpec(128, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
		byte[] aad = "caller's aad".getBytes();
		String message = "caller's message, caf\u00e9";
		byte[] encrypted = Cryptography.aesEncrypt(message, key, spec, aad);

		// A plain JCE AES/GCM decryption with the same key, spec and AAD must give the UTF-8 bytes
		// back, so aesEncrypt returns the bare GCM output.
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, spec);
		cipher.updateAAD(aad);
		assertArrayEquals(message.getBytes(StandardCharsets.UTF_8), cipher.doFinal(encrypted));
	}

	@Test
	public void errorPathsThrow() {
		String secret = cryptography.generateSecret();
		String encrypted = cryptography.encryptText("hello world", secret);
		assertThrows(NullPointerException.class, () -> cryptography.encryptText(null, secret));
		assertThrows(NullPointerException.class, () -> cryptography.encryptText("text", null));
		assertThrows(NullPointerException.class, () -> cryptography.decryptText(null, secret));
		assertThrows(NullPointerException.class, () -> cryptography.decryptText(encrypted, null));

		// A second generated secret is a different key, so decryption fails and is reported as
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> cryptography.decryptText(encrypted, cryptography.generateSecret()));
		byte[] altered = Base64.getDecoder().decode(encrypted);
		// Flipping the lowest bit of the last byte must make authentication fail.
		altered[altered.length - 1] ^= 1;
		assertThrows(IllegalStateException.class,
				() -> cryptography.decryptText(Base64.getEncoder().encodeToString(altered), secret));

		// Five bytes is not an AES key size, and the thrown exception must keep the
		// InvalidKeyException as its cause.
		String badSecret = Base64.getEncoder().encodeToString(new byte[5]);
		IllegalStateException exc = assertThrows(IllegalStateException.class, () -> cryptography.decryptText(encrypted, badSecret));
		assertInstanceOf(InvalidKeyException.class, exc.getCause());
	}
}
