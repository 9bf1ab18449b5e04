/*
 * Unit tests for small helpers, each checked against literal inputs and expected outputs: XmlUtil
 * parsing, reading, formatting and element building, the independence of a PersonalData copy, the
 * fallback label of a PaymentMethod, translation of control medium names, StringUtils splitting,
 * version splitting and escaping, and the Tokenizer's reading of length-prefixed names.
 */
package de.norlalin.htd.android.lib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Node;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethod;

/** The helpers the response parsers, the tariff model and the request builders rest on. */
@RunWith(RobolectricTestRunner.class)
public class ParsingHelpersTest {

    @Test
    public void xmlUtilReadsTheRootAndElementTexts() {
        // parse returns the document's root element.
        Node root = XmlUtil.parse("<kvpConfig><mode>0</mode><agb/></kvpConfig>");
        assertEquals("kvpConfig", root.getNodeName());
        // For an element holding only text, getNodeText and getNodeValue agree.
        assertEquals("0", XmlUtil.getNodeText(root.getFirstChild()));
        assertEquals("0", XmlUtil.getNodeValue(root.getFirstChild()));
        // For an empty element, getNodeText gives "" while getNodeValue gives null, so callers
        // choose by whether absence must show as null.
        assertEquals("", XmlUtil.getNodeText(root.getLastChild()));
        assertNull(XmlUtil.getNodeValue(root.getLastChild()));
        // Malformed XML yields null rather than an exception.
        assertNull(XmlUtil.parse("<a><b></a>"));
        // For this input, format adds no declaration and no indentation.
        assertEquals("<x><y>1</y></x>", XmlUtil.format(XmlUtil.parse("<x><y>1</y></x>")));
        assertEquals("<iban>DE12</iban>", XmlUtil.element("iban", "DE12"));
    }

    @Test
    public void aCopyOfThePersonalDataHasItsOwnPaymentMethod() {
        PersonalData original = new PersonalData();
        original.setIban("DE02120300000000202051");
        PersonalData copy = original.copy();
        // Changing the copy's IBAN must leave the original's unchanged.
        copy.setIban("DE12500105170648489890");
        assertEquals("DE02120300000000202051", original.getIban());
    }

    @Test
    public void aPaymentMethodWithoutTypeHasTheDefaultLabel() {
        // Only an identifier, no type element.
        PaymentMethod method = new PaymentMethod(XmlUtil.parse("<paymentMethod><identifier>7</identifier></paymentMethod>"));
        // Without a type the method falls back to this label.
        assertEquals(R.string.lbl_bez_lev, method.getLabelRes());
    }

    @Test
    public void controlMediumNamesAreInTheLanguageAskedFor() {
        Map<String, String> media = Collections.singletonMap("KM_EC", "EC");
        // The same key maps to German or English text depending on the language code passed.
        assertEquals("EC-Karte", MapUtils.translate(media, "de").get("KM_EC"));
        assertEquals("EC card", MapUtils.translate(media, "en").get("KM_EC"));
    }

    @Test
    public void stringUtilsSplitAndEscape() {
        // Two adjacent separators yield an empty string between them.
        assertEquals(Arrays.asList("a", "", "b"), StringUtils.split("a##b", "#"));
        // An empty input gives an empty list, not one empty element.
        assertEquals(0, StringUtils.split("", "#").size());
        // A two-part version is padded to three parts with "0".
        assertArrayEquals(new String[]{"2", "10", "0"}, StringUtils.splitVersion("2.10"));
        // All five XML special characters are escaped, the ampersand without double escaping.
        assertEquals("A &amp; B &lt;x&gt; &quot;q&quot; &apos;", StringUtils.escapeXml("A & B <x> \"q\" '"));
        assertEquals(true, StringUtils.isBlank(" \t"));
        assertEquals(false, StringUtils.hasText("  "));
    }

    @Test
    public void tokenizerReadsLengthPrefixedNames() {
        // Each name is preceded by its length in two digits: "05" then the five letters of
        // "Adult".
        Tokenizer tk = new Tokenizer("05Adult05Child");
        assertEquals("Adult", tk.nextToken());
        assertEquals("Child", tk.nextToken());
        // Past the end, nextToken returns null instead of throwing.
        assertNull(tk.nextToken());
    }
}
