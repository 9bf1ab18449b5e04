package com.ixvatro.common.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Text helpers: reading streams (UTF-8) and repairing UTF-8 text that was read as ISO-8859-1.
 */
public class TextHelper {

	private static final String LOG_TAG = "TextHelper";

	/** The stream's lines; what was read before a read error. */
	public static ArrayList<String> readByLine(InputStream in) {
		ArrayList<String> lines = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
		} catch (IOException e) {
			MDVLogger.w(LOG_TAG, "readByLine", e);
		}
		return lines;
	}

	public static String readFully(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Text holding UTF-8 sequences read as ISO-8859-1 ("Ã¤" for "ä") is decoded again as UTF-8;
	 * other text is returned as it is.
	 */
	public static String fixEncodingWorkaround(String text) {
		if (text == null || (text.indexOf('\u00C3') < 0 && text.indexOf('\u00C2') < 0))
			return text;
		for (int i = 0; i < text.length(); i++)
			if (text.charAt(i) > 0xFF)
				return text;
		String fixed = new String(text.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		return fixed.indexOf('\uFFFD') >= 0 ? text : fixed;
	}
}
