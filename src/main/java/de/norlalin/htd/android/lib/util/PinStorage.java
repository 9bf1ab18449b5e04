/*
 * Stores and reads a PIN digest in the preferences from GlobalSettings. savePin writes the digest
 * under SVERSION_CODE and bankPin under REG_MOB, after loading the EncryptionManager credentials.
 * getStoredPin prefers STORED_PIN and falls back to SVERSION_CODE, the key savePin writes.
 */
package de.norlalin.htd.android.lib.util;

import android.content.SharedPreferences;

import de.norlalin.htd.android.lib.network.EncryptionManager;
import de.norlalin.sys4.lib.Md5Digest;

public class PinStorage {

	
	/**
	 * Returns the stored PIN digest, falling back to the version code entry.
	 */
	public static String getStoredPin(){
		
		SharedPreferences prefs = GlobalSettings.getPrefs();
		
		// With an empty default, a missing key reads as empty and triggers the fallback.
		String md5Pin = prefs.getString("STORED_PIN", "");
		
		if (StringUtils.isEmpty(md5Pin)){
			md5Pin = prefs.getString("SVERSION_CODE", "");
		}
		
		return md5Pin;
	}
	
	
	/**
	 * @param bankPin
	 * @param plainPin
	 */
	public static void savePin(String bankPin, String plainPin){
		EncryptionManager.getInstance().loadCredentials();
		
		SharedPreferences.Editor prefsEditor = GlobalSettings.getPrefs().edit();
		
		//Check if pin parameter has been given.
		if (StringUtils.isNotEmpty(plainPin)){	
			/*
			 * A value of 32 characters is taken as an existing digest,
			 * otherwise the digest is generated.
			 */		
			if (plainPin.length() != 32)
			{
				// Any value whose length is not 32 is hashed first, e.g. a four-digit PIN.
				Md5Digest md5Digest1 = new Md5Digest(plainPin);
				plainPin = md5Digest1.getDigest();
			}
			
			prefsEditor.putString("SVERSION_CODE", plainPin);
		}
		
		// bankPin is written even when plainPin is empty; commit writes synchronously and its
		// boolean result is ignored.
		prefsEditor.putString("REG_MOB", bankPin);
		prefsEditor.commit();
	}
}
