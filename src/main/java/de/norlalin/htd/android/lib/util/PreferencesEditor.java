/*
 * SharedPreferences.Editor backed by the editor of an EncryptedPreferences store's prefs. For keys
 * listed in EncryptedPreferences.encryptedKeys, float, int, long and string values are written as
 * strings encrypted by the store. All other keys keep their native type. Booleans and string sets
 * are never encrypted. The interface methods delegate to the store*, clearAll and removeKey
 * methods, which return this so calls can be chained. Nothing is saved until commit or apply.
 */
package de.norlalin.htd.android.lib.util;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Set;

@SuppressWarnings("JavaDoc")
public class PreferencesEditor implements SharedPreferences.Editor {

	SharedPreferences.Editor editor;
	final EncryptedPreferences store;

	@Override
	public Editor clear() {
		return clearAll();
	}

	@Override
	public Editor putBoolean(String s, boolean b) {
		return storeBoolean(s, b);
	}

	@Override
	public Editor putFloat(String s, float v) {
		return storeFloat(s, v);
	}

	@Override
	public Editor putInt(String s, int i) {
		return storeInt(s, i);
	}

	@Override
	public Editor putLong(String s, long l) {
		return storeLong(s, l);
	}

	@Override
	public Editor putString(String s, String s2) {
		return storeString(s, s2);
	}

	@Override
	public Editor remove(String s) {
		return removeKey(s);
	}

	/**
	 * Takes a single editor from the store's prefs. Every change made through this object is
	 * collected on that editor.
	 */
	public PreferencesEditor(EncryptedPreferences store) {
		this.store = store;
		this.editor = this.store.prefs.edit();
	}

	public PreferencesEditor storeBoolean(final String key, final boolean value) {
		editor.putBoolean(key, value);
		return this;
	}

	/**
	 * For an encrypted key, the value's decimal text is encrypted: 1.5f is stored as
	 * store.encrypt("1.5"). Readers therefore have to decrypt the string and parse it, instead of
	 * calling getFloat.
	 */
	public PreferencesEditor storeFloat(final String key, final float value) {

		if (EncryptedPreferences.encryptedKeys.contains(key)){
			editor.putString(key, store.encrypt(Float.toString(value)));

		} else {
			editor.putFloat(key, value);
		}

		return this;
	}

	/**
	 * For an encrypted key, storeInt(key, 7) writes putString(key, store.encrypt("7")). Otherwise
	 * the value is stored as a native int.
	 */
	public PreferencesEditor storeInt(final String key, final int value) {
		if (EncryptedPreferences.encryptedKeys.contains(key)){
			editor.putString(key, store.encrypt(Integer.toString(value)));

		} else {
			editor.putInt(key, value);
		}
		return this;
	}

	/**
	 * Same scheme as storeInt, using Long.toString for encrypted keys.
	 */
	public PreferencesEditor storeLong(final String key, final long value) {

		if (EncryptedPreferences.encryptedKeys.contains(key)){
			editor.putString(key, store.encrypt(Long.toString(value)));

		} else {
			editor.putLong(key, value);
		}

		return this;
	}

	/**
	 * For encrypted keys the string goes through store.encrypt before it is written. Other keys
	 * are written unchanged.
	 */
	public PreferencesEditor storeString(final String key, final String value) {
		if (EncryptedPreferences.encryptedKeys.contains(key)){
			editor.putString(key, store.encrypt(value));

		} else {
			editor.putString(key, value);
		}
		return this;
	}

	// writes synchronously via commit()
	@Override
	public void apply() {
		// Unlike the standard apply, this blocks the caller until the write is done and discards
		// the success result.
		editor.commit();
	}

	public PreferencesEditor clearAll() {
		editor.clear();
		return this;
	}

	@Override
	public boolean commit() {
		return editor.commit();
	}

	public PreferencesEditor removeKey(String key) {
		editor.remove(key);
		return this;
	}

	@Override
	public Editor putStringSet(String s, Set<String> set) {
		editor.putStringSet(s, set);
		return this;
	}
}
