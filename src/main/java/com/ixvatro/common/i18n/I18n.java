/*
 * Looks up user-facing texts by key from a properties resource chosen by usedLanguage. The
 * resource is loaded lazily and reloaded whenever usedLanguage changes; a missing file or key
 * falls back to returning the key.
 */
package com.ixvatro.common.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

/**
 * The app's texts by key, in the device language where the app has it (German, English),
 * else German. The texts ship with the app as the class path resource
 * com/ixvatro/common/i18n/texts_&lt;language&gt;.properties (UTF-8); they are read on first use,
 * so no Context is needed. A key without text gives the key itself.
 */
public class I18n {

	public static final String DEFAULT_LANGUAGE = "de";
	private static final String[] LANGUAGES = {"de", "en"};

	/** The language of the texts, also sent to the servers (language=). */
	public static String usedLanguage = language(Locale.getDefault().getLanguage());

	/**
	 * Cache of the loaded texts and of the language they were loaded for; texts() compares that
	 * language with usedLanguage on every lookup.
	 */
	private static Properties texts;
	private static String textsLanguage;

	public static String get(String key) {
		String text = texts().getProperty(key);
		return text == null ? key : text;
	}

	public static boolean has(String key) {
		return key != null && texts().getProperty(key) != null;
	}

	private static synchronized Properties texts() {
		if (texts == null || !usedLanguage.equals(textsLanguage)) {
			Properties p = new Properties();
			// Recorded before loading, so a missing or unreadable file yields an empty table once,
			// instead of a retry on every lookup.
			textsLanguage = usedLanguage;
			// The relative name resolves in I18n's own package. language() maps an unsupported
			// code such as fr to de, so any assigned code still finds a file.
			InputStream in = I18n.class.getResourceAsStream("texts_" + language(usedLanguage) + ".properties");
			if (in != null) {
				try {
					p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			texts = p;
		}
		return texts;
	}

	private static String language(String lang) {
		for (String l : LANGUAGES)
			if (l.equals(lang))
				return l;
		return DEFAULT_LANGUAGE;
	}
}
