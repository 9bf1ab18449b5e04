/*
 * Holds two fixed lookup tables, filled once in the static initializer, that turn identity
 * document keys into readable names. Both maps carry the same sixteen keys, so a key found in one
 * language is found in the other. Callers either pass a language code or let the one-argument
 * overload read it from the default locale.
 */
package de.norlalin.htd.android.lib.logpay.settings.model;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps identity document keys to German display names, with English names used only for the
 * language "en" (by default the locale's).
 */
public final class IdentityDocumentNames {
    /**
     * Raw map, so get returns Object and getDisplayName casts the result; every value put here is
     * a String.
     */
    private static Map translations = new HashMap<>();
    /**
     * Assigned in the static block, so it is non-null once the class is initialized.
     */
    private static Map englishTranslations;

    static {
        translations.put("KM_DPA", "Deutscher Personalausweis");
        translations.put("KM_EC", "EC-Karte");
        translations.put("KM_KREDITKARTE", "Kreditkarte");
        translations.put("KM_KUNDENKARTE", "OEPV-Kundenkarte");
        translations.put("KM_REISEPASS", "Deutscher EU-Reisepass");
        translations.put("KM_SCHUELERAUSWEIS", "Schülerausweis");
        translations.put("KM_TELEFONNUMMER", "Telefonnummer");
        translations.put("KM_UNBEKANNT", "noch nicht gewählt");
        translations.put("KM_DPA_EA", "Elektronischer Aufenthaltstitel");
        translations.put("KM_DPA_V", "Vorläufiger dt. Personalausweis");
        translations.put("KM_DIENSTAUSWEIS", "Dienstausweis");
        translations.put("KM_EC_B", "Bankkarte");
        translations.put("KM_EC_G", "giroCard");
        translations.put("KM_EC_M", "MAESTRO-Karte");
        translations.put("KM_T", "Token");
        translations.put("KM_FOTOIDENTIFICATION", "Lichtbildausweis");

        englishTranslations = new HashMap<>();
        englishTranslations.put("KM_DPA", "German identity card");
        englishTranslations.put("KM_EC", "EC card");
        englishTranslations.put("KM_KREDITKARTE", "Credit card");
        englishTranslations.put("KM_KUNDENKARTE", "OEPV customer card");
        englishTranslations.put("KM_REISEPASS", "German EU passport");
        englishTranslations.put("KM_SCHUELERAUSWEIS", "Student identity card");
        englishTranslations.put("KM_TELEFONNUMMER", "Telephone number");
        englishTranslations.put("KM_UNBEKANNT", "not yet selected");
        englishTranslations.put("KM_DPA_EA", "Electronic residence permission");
        englishTranslations.put("KM_DPA_V", "Preliminary german ID card");
        englishTranslations.put("KM_DIENSTAUSWEIS", "official ID card");
        englishTranslations.put("KM_EC_B", "Banking card");
        englishTranslations.put("KM_EC_G", "giroCard");
        englishTranslations.put("KM_EC_M", "MAESTRO card");
        englishTranslations.put("KM_T", "Token");
        englishTranslations.put("KM_FOTOIDENTIFICATION", "Photo identification");
    }

    public static String getDisplayName(String name) {
        // The locale is read on each call, so a changed default takes effect at once; en_US gives
        // "en" and the English name, while de_DE or fr_FR give the German one.
        return getDisplayName(name, Locale.getDefault().getLanguage());
    }

    /** The name in English for language "en", else in German; null for a key absent from that map. */
    public static String getDisplayName(String name, String language) {
        // Matching is exact and case-sensitive: "EN" or a null language selects the German map,
        // and a null or unknown name yields null.
        return "en".equals(language) ? (String) englishTranslations.get(name) : (String) translations.get(name);
    }
}
