/*
 * Reads the legacy profile database so its lists can be moved into the profile files. Call prepare
 * to open the database read-only, then readList once for each list; readList returns nothing while
 * the database is not open.
 */
package com.ixvatro.efa.profile;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvatro.common.util.GlobalDataManager;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

/**
 * The legacy profile database "&lt;name&gt;.db", read once to move its lists into the profile
 * files. Its table entries(list TEXT, position INTEGER, data BLOB) holds one serialized object per
 * row, for the lists favoriteOdvs, favoriteTrips, lastOdvs and lastTrips.
 */
public class ProfileDBHelper {
	private final Context context;
	private final String name;
	private final int version;
	private SQLiteDatabase db;

	public ProfileDBHelper(Context context, String name, int version) {
		this.context = context;
		this.name = name;
		this.version = version;
	}

	/** Whether the app holds a database of that name. */
	public static boolean isDBExisting(String name) {
		Context context = GlobalDataManager.getInstance().getContext();
		// With no app context, the database is reported as missing.
		return context != null && context.getDatabasePath(name + ".db").exists();
	}

	public String getDatabaseName() {
		return name;
	}

	/** Opens the database for reading. */
	public void prepare() {
		// Opening fails with an exception when the file is absent, so callers check isDBExisting
		// first.
		db = SQLiteDatabase.openDatabase(context.getDatabasePath(name + ".db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
	}

	/** The entries of one list in their order; an empty list when the database holds none. */
	@SuppressWarnings("unchecked")
	<T> ArrayList<T> readList(String list) {
		ArrayList<T> result = new ArrayList<T>();
		// An empty list is returned when prepare has not run.
		if (db == null)
			return result;
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT data FROM entries WHERE list = ? ORDER BY position", new String[] { list });
			while (c.moveToNext()) {
				// Each blob holds one Java-serialized object, and the cast to T is unchecked.
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(c.getBlob(0)));
				result.add((T) in.readObject());
			}
		} catch (Exception e) {
			// On any failure the entries read so far are kept and returned; the cursor is closed
			// in finally.
			android.util.Log.w("ProfileDBHelper", "Version " + version + " list " + list + " unreadable: " + e);
		} finally {
			if (c != null)
				c.close();
		}
		return result;
	}
}
