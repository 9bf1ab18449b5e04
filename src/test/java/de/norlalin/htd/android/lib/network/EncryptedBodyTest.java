/*
 * Checks EncryptionManager's wire format against an independent RC4 cipher from javax.crypto. Key
 * and uid are written to the DbHandler config and loaded into the manager first. The encrypted
 * request is Base64-decoded and split into the leading uid bytes and the RC4 ciphertext. A reply
 * built the other way round must decrypt back to the original XML.
 */
package de.norlalin.htd.android.lib.network;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.sys4.lib.Base64Codec;

/** An encrypted process body is Base64(uid bytes + RC4(key, xml)); a reply is Base64(RC4(key, xml)). */
@RunWith(RobolectricTestRunner.class)
public class EncryptedBodyTest {

    @Test
    public void requestCarriesUidBeforeRc4AndReplyDecrypts() throws Exception {
        AppContext.setApplication(RuntimeEnvironment.getApplication());
        DbHandler db = DbHandler.getInstance(RuntimeEnvironment.getApplication());
        db.setConfigItem("key", "secret-key");
        db.setConfigItem("uid", "4711");
        EncryptionManager manager = EncryptionManager.getInstance();
        manager.loadCredentials();
        String xml = "<mserviceRequest version=\"2.0.2\">Grüße</mserviceRequest>";

        byte[] body = Base64Codec.decode(manager.encrypt(xml));
        // The uid "4711" is exactly four ASCII bytes, so the ciphertext starts at offset 4 of the
        // decoded body.
        assertEquals("4711", new String(body, 0, 4, StandardCharsets.US_ASCII));
        // ISO-8859-1 maps each byte to one char, so "Grüße" only matches if the manager encoded
        // the XML as ISO-8859-1 before encrypting.
        assertEquals(xml, new String(rc4(Arrays.copyOfRange(body, 4, body.length)), StandardCharsets.ISO_8859_1));

        String reply = Base64Codec.encode(rc4(xml.getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals(xml, manager.decrypt(reply));
    }

    /**
     * RC4 is symmetric, so this one decrypt-mode helper both reads the request's ciphertext and
     * produces the reply's ciphertext.
     */
    private static byte[] rc4(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RC4");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("secret-key".getBytes(), "RC4"));
        return cipher.doFinal(data);
    }
}
