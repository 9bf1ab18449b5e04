/*
 * Checks that a PIN becomes a 16-byte MD5 digest shown as hex, and that Base64Codec writes one
 * unbroken line and decodes strings and byte ranges back to the original bytes.
 */
package de.norlalin.sys4.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scode of a request is the MD5 hex of the PIN; bodies travel as Base64 without breaks. */
@RunWith(RobolectricTestRunner.class)
public class PinAndBodyEncodingTest {

    @Test
    public void pinIsSentAsMd5Hex() {
        assertEquals("81dc9bdb52d04dc20036dbd8313ed055", new Md5Digest("1234").hexDigest());
        assertEquals(new Md5Digest("1234").getDigest(), new EncodedPin("1234").getValue());
        assertEquals(16, new Md5Digest("1234").getBytes().length);
    }

    @Test
    public void base64BodyRoundTripsWithoutLineBreaks() {
        // The 200 filler characters make the body far longer than 76 characters, where
        // line-wrapping Base64 would break and where the split below cuts. ä is one byte in
        // ISO-8859-1, so a non-ASCII byte is carried too.
        byte[] xml = ("<mserviceRequest version=\"2.0.2\">" + "x".repeat(200) + "ä</mserviceRequest>")
                .getBytes(StandardCharsets.ISO_8859_1);
        String body = Base64Codec.encode(xml);
        assertEquals(-1, body.indexOf('\n'));
        assertArrayEquals(xml, Base64Codec.decode(body));
        byte[] asBytes = body.getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(xml, Base64Codec.decode(asBytes, 0, asBytes.length));
        // a server reply may come wrapped in lines
        assertArrayEquals(xml, Base64Codec.decode(body.substring(0, 76) + "\r\n" + body.substring(76)));
    }
}
