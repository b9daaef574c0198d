package ru.fentetec.platform.crpwd.crypt.password;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ru.fentetec.platform.crpwd.util.Base64;

/**
 * Расшифровка паролей, хранящихся в конфигурации в зашифрованном виде.
 * <p>
 * Format: Base64 of a 12-byte IV followed by the AES/GCM ciphertext and its 128-bit tag; the
 * plain text is UTF-8. The AES key (16, 24 or 32 bytes, Base64) is taken from the system
 * property {@value #KEY_PROPERTY} or the environment variable {@value #KEY_ENV}; there is no
 * built-in key, so without one nothing can be decrypted.
 */
public class CryptPassword {

	public static final String KEY_PROPERTY = "ru.fentetec.platform.crpwd.key";
	public static final String KEY_ENV = "FENTETEC_CRPWD_KEY";

	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private final byte[] key;

	public CryptPassword() {
		// An empty property counts as unset and falls through to the environment variable.
		String k = System.getProperty(KEY_PROPERTY);
		if (k == null || k.isEmpty()) {
			k = System.getenv(KEY_ENV);
		}
		// Key length is not checked here; a wrong length fails later in cipher.init with
		// InvalidKeyException.
		this.key = (k == null || k.isEmpty()) ? null : Base64.decode(k.trim());
	}

	/**
	 * Decrypts Base64 text made as described in the class comment.
	 *
	 * @throws GeneralSecurityException when no key is configured, the text is too short, or the
	 *                                  key or data are wrong (the GCM tag does not match)
	 */
	public String decryptBase64(String encrypted) throws GeneralSecurityException {
		if (key == null) {
			throw new GeneralSecurityException("No password key configured (" + KEY_PROPERTY + " / " + KEY_ENV + ")");
		}
		byte[] data;
		try {
			data = Base64.decode(encrypted);
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Encrypted password is not Base64", e);
		}
		// This only ensures that something follows the IV. Input shorter than 28 bytes (12-byte IV
		// plus 16-byte tag) passes this check and is rejected by doFinal.
		if (data.length <= IV_LENGTH) {
			throw new GeneralSecurityException("Encrypted password is too short");
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
				new GCMParameterSpec(TAG_BITS, Arrays.copyOfRange(data, 0, IV_LENGTH)));
		// doFinal verifies the tag before returning anything, so a wrong key or altered text
		// throws instead of yielding garbage.
		byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}
}
