/*
 * Each call opens the file for appending, writes one line with a millisecond time stamp, and
 * closes it again. synchronized keeps calls within this JVM from interleaving.
 */
package com.ixvatro.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends time-stamped lines to the log file log.txt in the app's temporary directory
 * (java.io.tmpdir: the cache directory on Android).
 */
public class FileLogger {

	public static File logFile = new File(System.getProperty("java.io.tmpdir"), "log.txt");

	public static synchronized void logToFile(String text) {
		Writer w = null;
		try {
			// I/O errors only go to the stack trace. The writer uses the default charset.
			w = new FileWriter(logFile, true);
			w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date()) + " " + text + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (w != null)
					w.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
