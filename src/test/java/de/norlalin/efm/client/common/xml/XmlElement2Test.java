/*
 * Checks that XmlElement2.parse reads entities, comments, CDATA and empty elements. It also checks
 * that toString writes the tree back without the declaration, comments or whitespace-only text,
 * and that malformed input yields null.
 */
package de.norlalin.efm.client.common.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The request envelope is built from parsed fragments and serialized again. */
public class XmlElement2Test {

    @Test
    public void parsesAndSerializesFragments() {
        XmlElement2 root = XmlElement2.parse(
                "<?xml version=\"1.0\"?>\n<data>\n  <inf a=\"x &amp; y\"><!-- c --><rqp>vba</rqp><e/>"
                        + "<t>A &lt;B&gt; &#65;</t><![CDATA[<raw>]]></inf>\n</data>");
        XmlElement2 inf = root.getChildByName("inf");
        assertEquals("vba", inf.getChildByName("rqp").getText(0));
        // &lt; and &gt; and the character reference &#65; are decoded to <, > and A.
        assertEquals("A <B> A", inf.getChildByName("t").getText(0));
        assertEquals(0, inf.getChildByName("e").childCount());
        // CDATA content comes back as escaped text, and the attribute's ampersand is escaped
        // again.
        assertEquals("<data><inf a=\"x &amp; y\"><rqp>vba</rqp><e/><t>A &lt;B&gt; A</t>&lt;raw&gt;</inf></data>",
                root.toString());
    }

    @Test
    public void malformedTextGivesNull() {
        assertNull(XmlElement2.parse("<a><b>x</a"));
    }
}
