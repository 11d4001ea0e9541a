/*
 * Turns a key string and a text into Base64 ciphertext and back. cipher derives a 16-byte AES key
 * as the MD5 digest of the key's UTF-8 bytes, so decrypting needs the same key string.
 */
package utility.text;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Encrypts the stored camera passwords with AES; the 128-bit key is the MD5 of the key string. */
public class AESEncrypter {
	public static String encrypt(String key, String plain) throws Exception {
		byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8));
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static String decrypt(String key, String encrypted) throws Exception {
		byte[] data = cipher(Cipher.DECRYPT_MODE, key).doFinal(java.util.Base64.getDecoder().decode(encrypted));
		return new String(data, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
		// With ECB and PKCS5 padding the output is a whole number of 16-byte blocks; for example,
		// a 5-byte text gives 16 bytes, or 24 Base64 characters.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(raw, "AES"));
		return cipher;
	}
}
