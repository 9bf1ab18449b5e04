/*
 * Stores each profile list as one Java-serialized ArrayList in the file "<name>.<list>" in the
 * app's files directory. Every change reads the whole list, edits it, and writes it back. same
 * decides which entries count as duplicates. Last-used lists keep the newest entry first and can
 * be trimmed to a maximum, while favourites keep their position when updated.
 */
package com.ixvatro.efa.profile;

import android.content.Context;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The profile's lists (favourite and last points, favourite and last connections, last lines),
 * each kept in its own file "&lt;name&gt;.&lt;list&gt;" in the app's files directory. Last-used
 * lists hold the newest entry first; an entry equal for the journey planner replaces the old one.
 */
public class ProfileFileHelper {
	private static final String FAVORITE_ODVS = "favoriteOdvs";
	private static final String FAVORITE_TRIPS = "favoriteTrips";
	private static final String LAST_ODVS = "lastOdvs";
	private static final String LAST_TRIPS = "lastTrips";
	private static final String LAST_LINES = "lastLines";

	private final Context context;
	private final String name;

	public ProfileFileHelper(Context context, String name) {
		this.context = context;
		this.name = name;
	}

	/** Creates the files directory if needed. */
	public void prepare() {
		context.getFilesDir().mkdirs();
	}

	private File file(String list) {
		return new File(context.getFilesDir(), name + "." + list);
	}

	@SuppressWarnings("unchecked")
	private synchronized <T> ArrayList<T> read(String list) {
		File f = file(list);
		if (f.exists()) {
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
				try {
					return (ArrayList<T>) in.readObject();
				} finally {
					in.close();
				}
			} catch (Exception e) {
				android.util.Log.w("ProfileFileHelper", "Could not read " + f + ": " + e);
			}
		}
		return new ArrayList<T>();
	}

	/**
	 * The whole list is rewritten each time, and a failure is only logged.
	 */
	private synchronized void write(String list, ArrayList<?> entries) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(list)));
			try {
				out.writeObject(entries);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			android.util.Log.w("ProfileFileHelper", "Could not write " + list + ": " + e);
		}
	}

	/**
	 * Points and connections match through equalsForEFA, lines through equals, and anything else
	 * through a.equals(b).
	 */
	private static boolean same(Object a, Object b) {
		if (a instanceof Odv && b instanceof Odv)
			return ((Odv) a).equalsForEFA((Odv) b);
		if (a instanceof Connection && b instanceof Connection)
			return ((Connection) a).equalsForEFA((Connection) b);
		if (a instanceof Line && b instanceof Line)
			return ((Line) a).equals((Line) b);
		return a.equals(b);
	}

	private <T> boolean remove(String list, Object entry) {
		ArrayList<T> entries = read(list);
		boolean removed = false;
		// Walks backwards so that removing an entry does not skip the next one, and removes every
		// match; the file is rewritten only if something was removed.
		for (int i = entries.size() - 1; i >= 0; i--)
			if (same(entries.get(i), entry)) {
				entries.remove(i);
				removed = true;
			}
		if (removed)
			write(list, entries);
		return removed;
	}

	private <T> void insertFirst(String list, T entry) {
		ArrayList<T> entries = read(list);
		for (int i = entries.size() - 1; i >= 0; i--)
			if (same(entries.get(i), entry))
				entries.remove(i);
		// The new entry goes to index 0 after its duplicates are removed, so [A, B, C] with B'
		// equal to B becomes [B', A, C].
		entries.add(0, entry);
		write(list, entries);
	}

	private <T> void insertOrReplace(String list, T entry) {
		ArrayList<T> entries = read(list);
		// Only the first match is replaced, keeping its position; with no match the entry is
		// appended.
		for (int i = 0; i < entries.size(); i++)
			if (same(entries.get(i), entry)) {
				entries.set(i, entry);
				write(list, entries);
				return;
			}
		entries.add(entry);
		write(list, entries);
	}

	private <T> boolean contains(String list, Object entry) {
		for (Object e : this.<T>read(list))
			if (same(e, entry))
				return true;
		return false;
	}

	private <T> void trim(String list, int max) {
		ArrayList<T> entries = read(list);
		// Keeps the first max entries, which are the newest: with 12 entries and max 10, indexes
		// 10 and 11 are dropped.
		if (entries.size() > max) {
			entries.subList(max, entries.size()).clear();
			write(list, entries);
		}
	}

	/** Takes over the lists of the legacy profile database. */
	public void importFromDataBase(ProfileDBHelper db) {
		// Favourites are added in database order and appended, so their order is kept.
		for (FavoriteOdv o : db.<FavoriteOdv>readList(FAVORITE_ODVS))
			insertOrUpdateFavoriteOdv(o);
		for (FavoriteConnection c : db.<FavoriteConnection>readList(FAVORITE_TRIPS))
			insertOrUpdateFavoriteTrip(c);
		ArrayList<Odv> lastOdvs = db.readList(LAST_ODVS);
		// Last-used lists are inserted from the end, because insertFirst prepends: [X, Y, Z] is
		// rebuilt as Z, then Y, then X, giving [X, Y, Z].
		for (int i = lastOdvs.size() - 1; i >= 0; i--)
			insertOrUpdateLastOdv(lastOdvs.get(i));
		ArrayList<Connection> lastTrips = db.readList(LAST_TRIPS);
		for (int i = lastTrips.size() - 1; i >= 0; i--)
			insertOrUpdateLastTrip(lastTrips.get(i));
	}

	public void clearFavoriteOdvs() {
		write(FAVORITE_ODVS, new ArrayList<FavoriteOdv>());
	}

	public void clearFavoriteTrips() {
		write(FAVORITE_TRIPS, new ArrayList<FavoriteConnection>());
	}

	public void clearLastOdvs() {
		write(LAST_ODVS, new ArrayList<Odv>());
	}

	public void clearLastTrips() {
		write(LAST_TRIPS, new ArrayList<Connection>());
	}

	public boolean containsFavoriteOdv(Odv odv) {
		return contains(FAVORITE_ODVS, odv);
	}

	public boolean containsFavoriteTrip(Connection connection) {
		return contains(FAVORITE_TRIPS, connection);
	}

	public boolean isLastTrip(Connection connection) {
		return contains(LAST_TRIPS, connection);
	}

	public ArrayList<FavoriteOdv> getFavoriteOdvs() {
		return read(FAVORITE_ODVS);
	}

	public ArrayList<FavoriteConnection> getFavoriteTrips() {
		return read(FAVORITE_TRIPS);
	}

	public ArrayList<Line> getLastLines() {
		return read(LAST_LINES);
	}

	public ArrayList<Odv> getLastOdvs() {
		return read(LAST_ODVS);
	}

	public ArrayList<Connection> getLastTrips() {
		return read(LAST_TRIPS);
	}

	public void insertOrUpdateFavoriteOdv(FavoriteOdv odv) {
		insertOrReplace(FAVORITE_ODVS, odv);
	}

	public void insertOrUpdateFavoriteTrip(FavoriteConnection connection) {
		insertOrReplace(FAVORITE_TRIPS, connection);
	}

	public void insertOrUpdateLastLine(Line line) {
		insertFirst(LAST_LINES, line);
	}

	public void insertOrUpdateLastOdv(Odv odv) {
		insertFirst(LAST_ODVS, odv);
	}

	public void insertOrUpdateLastTrip(Connection connection) {
		insertFirst(LAST_TRIPS, connection);
	}

	public void removeExcessiveLastLines(int max) {
		trim(LAST_LINES, max);
	}

	public void removeExcessiveLastOdvs(int max) {
		trim(LAST_ODVS, max);
	}

	public void removeExcessiveLastTrips(int max) {
		trim(LAST_TRIPS, max);
	}

	public void removeFavoriteOdv(FavoriteOdv odv) {
		remove(FAVORITE_ODVS, odv);
	}

	public void removeFavoriteOdv(Odv odv) {
		remove(FAVORITE_ODVS, odv);
	}

	public void removeFavoriteTrip(FavoriteConnection connection) {
		remove(FAVORITE_TRIPS, connection);
	}

	public void removeLastLine(Line line) {
		remove(LAST_LINES, line);
	}

	public void removeLastOdv(Odv odv) {
		remove(LAST_ODVS, odv);
	}

	public void removeLastTrip(Connection connection) {
		remove(LAST_TRIPS, connection);
	}

	public void replaceFavoriteOdvs(ArrayList<FavoriteOdv> odvs) {
		// The given list is copied before it is written.
		write(FAVORITE_ODVS, new ArrayList<FavoriteOdv>(odvs));
	}

	public void replaceFavoriteTrips(ArrayList<FavoriteConnection> connections) {
		write(FAVORITE_TRIPS, new ArrayList<FavoriteConnection>(connections));
	}
}
