/*
 * Checks that I18n.get picks texts by the static usedLanguage and hands back an unknown key
 * unchanged. The field keeps the language found when the test instance is made, so the @After
 * method can put it back for later tests.
 */
package com.ixvatro.common.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class I18nTest {

    private final String language = I18n.usedLanguage;

    @After
    public void restoreLanguage() {
        I18n.usedLanguage = language;
    }

    @Test
    public void textsFollowTheLanguageAndUnknownKeysComeBackAsThemselves() {
        I18n.usedLanguage = "de";
        assertEquals("Abfahrt", I18n.get("Departure"));
        assertTrue(I18n.has("Departure"));
        I18n.usedLanguage = "en";
        assertEquals("Departure", I18n.get("Departure"));
        // Placeholders such as <ORIGIN> come back as written, because get fills nothing in.
        assertEquals("Route from <ORIGIN> to <DESTINATION>", I18n.get("ShareTripsEmailHeader"));

        // An unknown key makes has false, and get returns the key itself rather than null or an
        // empty text.
        assertFalse(I18n.has("No.Such.Key"));
        assertEquals("No.Such.Key", I18n.get("No.Such.Key"));
    }
}
