/*
 * Immutable pair of a fingerprint crypto object and an int mode, both fixed at construction and
 * only read through getters.
 */
package de.norlalin.htd.android.lib.dialog.view.fingerprint;

import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

public final class FingerprintKeyInfo
{
	private final FingerprintManagerCompat.CryptoObject cryptoObject;
	private final int mode;

	public FingerprintKeyInfo(FingerprintManagerCompat.CryptoObject cryptoObject, int mode)
	{
		this.cryptoObject = cryptoObject;
		this.mode = mode;
	}

	public FingerprintManagerCompat.CryptoObject getCryptoObject()
	{
		return cryptoObject;
	}

	public int getMode()
	{
		return mode;
	}
}
