/*
 * Prepares fingerprint-bound encryption through the Android KeyStore. The constructor obtains the
 * KeyStore, an AES KeyGenerator and an AES/CBC/PKCS7 Cipher, then generates two keys that need
 * user authentication: default_key, marked on Nougat or later to be invalidated by new enrollment,
 * and key_not_invalidated, which is not. createPrompt then initialises the shared cipher with one
 * of them and hands it out in a CryptoObject. Below Marshmallow the generator and cipher stay null
 * and no keys are generated.
 */
package de.norlalin.htd.android.lib.security.fingerprint;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.util.Log;

import de.norlalin.htd.android.lib.dialog.view.fingerprint.FingerprintKeyInfo;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.DeviceCapabilities;
import de.norlalin.htd.android.lib.util.GlobalSettings;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public final class FingerprintKeyManager {

	/**
	 * Null when no AndroidKeyStore instance could be obtained; initCipher then returns false.
	 */
	private KeyStore keyStore;
	/**
	 * Each returned CryptoObject wraps this one instance, and every later createPrompt initialises
	 * it again.
	 */
	private Cipher cipher;
	private KeyGenerator keyGenerator;

	public FingerprintKeyManager() {
		keyStore = createKeyStore();
		keyGenerator = createKeyGenerator();
		cipher = createCipher();
		// Keys are created only after keyStore and keyGenerator are set, because createKey loads
		// the store and uses the generator; a failure there is only logged and shows up later as
		// initCipher returning false.
		createKey("default_key", true);
		createKey("key_not_invalidated", false);
	}

	/**
	 * The second value is 0 only when the cipher was initialised with keyName and
	 * GlobalSettings.isFingerprintEnabled is true; otherwise it is 1, and the crypto object is
	 * null when initialisation failed.
	 */
	public FingerprintKeyInfo createPrompt(final String keyName) {

		if (initCipher(keyName)) {
			return new FingerprintKeyInfo(new FingerprintManagerCompat.CryptoObject(cipher), GlobalSettings.isFingerprintEnabled() ? 0 : 1);
		} else {
			return new FingerprintKeyInfo(null, 1);
		}

	}

	private boolean initCipher(final String keyName) {
		boolean initialized = false;

		if (keyStore == null) {
			return false;
		}


		try {
			// The AndroidKeyStore must be loaded before getKey can read an entry.
			keyStore.load(null);
			final SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return true;
		} catch (final KeyPermanentlyInvalidatedException e) {
			initialized = false;
		} catch (final KeyStoreException | CertificateException | UnrecoverableKeyException
				| IOException | NoSuchAlgorithmException | InvalidKeyException e) {
			// Other failures are logged and also yield false.
			AppLog.verbose("FingerprintUtils", "Failed to init Cipher", e);
		}

		return initialized;
	}

	@RequiresApi(Build.VERSION_CODES.M)
	private void createKey(final String keyName, final boolean invalidatedByEnrollment) {
		if (DeviceCapabilities.isMarshmallowOrLater()) {

			try {
				if (keyStore != null) {
					keyStore.load(null);
				}

				// Set the alias of the entry in Android KeyStore where the key will appear
				// and the constrains (purposes) in the constructor of the Builder
				final KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
						KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
						.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
						// Require the user to authenticate with a fingerprint to authorize every use
						// of the key
						.setUserAuthenticationRequired(true)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

				// setInvalidatedByBiometricEnrollment only exists from Nougat on, so on
				// Marshmallow both keys are built with identical parameters.
				if (DeviceCapabilities.isNougatOrLater()) {
					builder.setInvalidatedByBiometricEnrollment(invalidatedByEnrollment);
				}

				if (keyGenerator != null) {
					keyGenerator.init(builder.build());
					keyGenerator.generateKey();
				}


			} catch (final NoSuchAlgorithmException | InvalidAlgorithmParameterException
					| CertificateException | IOException exc) {
				// Failures are logged and swallowed so that one failed key does not stop the
				// constructor.
				AppLog.error("FingerprintUtils", "createKey: ", exc);
			}
		}
	}

	@Nullable
	private KeyStore createKeyStore() {
		KeyStore keyStore = null;
		try {
			keyStore = KeyStore.getInstance("AndroidKeyStore");
		} catch (final KeyStoreException e) {
			AppLog.error("FingerprintUtils", "Failed to get an instance of KeyStore", e);
		}

		return keyStore;
	}


	@Nullable
	@RequiresApi(api = Build.VERSION_CODES.M)
	private KeyGenerator createKeyGenerator() {
		KeyGenerator keyGenerator = null;

		// Below Marshmallow the AndroidKeyStore generator is not requested and null is returned.
		if (DeviceCapabilities.isMarshmallowOrLater()) {
			try {
				keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
						"AndroidKeyStore");
			} catch (final NoSuchAlgorithmException e) {
				AppLog.error("FingerprintUtils", "Failed to get an instance of KeyGenerator", e);
				keyGenerator = null;
			} catch (final NoSuchProviderException e) {
				AppLog.error("FingerprintUtils", "Failed to get an instance of KeyGenerator", e);
				keyGenerator = null;
			}
		}

		return keyGenerator;
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	private Cipher createCipher() {
		Cipher cipher = null;
		if (DeviceCapabilities.isMarshmallowOrLater()) {
			try {
				cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
						+ KeyProperties.BLOCK_MODE_CBC + "/"
						+ KeyProperties.ENCRYPTION_PADDING_PKCS7);
			} catch (final NoSuchAlgorithmException e) {
				AppLog.error("FingerprintUtils", "Failed to get an instance of Cipher", e);
				cipher = null;
			} catch (final NoSuchPaddingException e) {
				AppLog.error("FingerprintUtils", "Failed to get an instance of Cipher", e);
				cipher = null;
			}
		}

		return cipher;
	}

	/**
	 * Encrypts a fixed text with a cipher that must already be initialised and, for these keys,
	 * authorised by a fingerprint; the ciphertext is discarded and only padding or block-size
	 * failures are reported, through the log.
	 */
	public static void testCipher(final Cipher cipher) {
		try {
			cipher.doFinal("Very secret message".getBytes());

		} catch (final BadPaddingException e) {
			Log.e("FingerprintUtils", "Failed to encrypt the data with the generated key."
					+ e.getMessage());
		} catch (final IllegalBlockSizeException e) {
			Log.e("FingerprintUtils", "Failed to encrypt the data with the generated key."
					+ e.getMessage());
		}
	}
}
