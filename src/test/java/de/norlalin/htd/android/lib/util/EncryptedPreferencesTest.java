/*
 * Writes through EncryptedPreferences and reads the same file through plain SharedPreferences to
 * show which values are stored encrypted, then checks that new values still round-trip after
 * clearing.
 */
package de.norlalin.htd.android.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "HTD" preferences keep the PIN and the mobile number encrypted and read them back. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedPreferencesTest {

    @Test
    public void encryptedKeysAreNotStoredPlainAndReadBack() {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = EncryptedPreferences.getInstance(ctx, "HTD_T", Context.MODE_PRIVATE);
        prefs.edit().putString("REG_MOB", "01701234567").putInt("ACTIVE_KVP", 44).apply();

        SharedPreferences raw = ctx.getSharedPreferences("HTD_T", Context.MODE_PRIVATE);
        // REG_MOB is stored in another form, while the int ACTIVE_KVP stays as written, so only
        // some keys are encrypted; getAll decrypts just as getString does.
        assertNotEquals("01701234567", raw.getString("REG_MOB", ""));
        assertEquals(44, raw.getInt("ACTIVE_KVP", 0));
        assertEquals("01701234567", prefs.getString("REG_MOB", ""));
        assertEquals("01701234567", prefs.getAll().get("REG_MOB"));

        // clearing the data keeps the key, so later values stay readable
        prefs.edit().clear().apply();
        assertEquals("", prefs.getString("REG_MOB", ""));
        prefs.edit().putString("STORED_PIN", "81dc9bdb52d04dc20036dbd8313ed055").commit();
        assertEquals("81dc9bdb52d04dc20036dbd8313ed055", prefs.getString("STORED_PIN", ""));
    }
}
