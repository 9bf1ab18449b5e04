/*
 * Loads every saved favourite from DbHandler in the background and stores them in the
 * ExternalConnector as a map from label to a two-entry vector of display label and description,
 * then sets the connector's result to 1. When getInitialKvp returns 6108, both texts are built
 * from the favourite's parsed TicketSelection; otherwise they are its stored label and
 * description.
 */
package de.norlalin.htd.android.lib.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.KvpInfo;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;
import de.norlalin.htd.android.lib.util.AppLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

public class FavoritesTask extends AsyncTask<Void, Void, ExternalConnector> {

	private Context context = null;
	private ExternalConnector connector = null;

	public FavoritesTask(final Context context, final ExternalConnector connector) {
		super();
		this.context = context;
		this.connector = connector;
	}

	@Override
	protected ExternalConnector doInBackground(final Void... params) {
		AppLog.debug("TicketFavoritenTask", "start backgroundTask: get favorites");

		final HashMap<String, Vector<String>> hmapFavorites = new HashMap<>();
		final Collection<KvpInfo> vFavorites = DbHandler.getInstance(context).getAllFavoriten();
		for (final KvpInfo kvp : vFavorites) {
			Vector<String> favorit = null;
			if (connector.getInitialKvp() == 6108) {
				favorit = buildFavorite(kvp);
			} else {
				favorit = new Vector<>();
				favorit.add(kvp.getLabel());
				favorit.add(kvp.getDescription());
			}
			// Favourites sharing a label overwrite each other, so the last one read wins.
			hmapFavorites.put(kvp.getLabel(), favorit);
		}
		connector.setFavoriten(hmapFavorites);
		connector.setResult(1);
		return connector;
	}

	private Vector<String> buildFavorite(final KvpInfo kvp) {
		final Vector<String> favorit = new Vector<>();
		final TicketSelection selection = new TicketSelection();
		selection.parse(kvp.getXmlData());
		AppLog.debug("TicketFavoritenTask", "## " + kvp.getLabel() + ": ########");
		final HashMap<Integer, String[]> parameters = selection.getDisplayMap();
		// Logs each present display parameter from 0 to 11, for debugging only.
		for (int i = 0; i < 12; i++) {
			if (parameters.containsKey(i)) {
				AppLog.info("TicketFavoritenTask", parameters.get(i)[0] + ": " + parameters.get(i)[1] + " (param " + i + ")");
			}
		}
		AppLog.debug("TicketFavoritenTask", "");

		// build label
		final StringBuilder label = new StringBuilder();
		// Parameters 2 and 3 are read without a presence check, so every parsed favourite needs
		// them.
		label.append(parameters.get(2)[1]);

		// append qualifikationswert
		if (hasParam(parameters, 5)) {
			final String qualification = parameters.get(5)[1];
			// Either of these two qualification texts is left out of the label.
			if ((qualification.compareTo("Orte mit Stadtlinienverkehr") != 0) &&
					(qualification.compareTo("Berlin-Brandenburg (VBB)") != 0)) {
				label.append(" ");
				label.append(qualification);
			}
		}

		// append bereich
		if (hasParam(parameters, 1)) {
			label.append(" ");
			label.append(parameters.get(1)[1]);
		}

		// append passagiere
		final String passengers = parameters.get(3)[1];
		// Collapses runs of semicolons by repeating the replacement until nothing changes, then
		// trims one leading and one trailing semicolon: ';;Person 2;;;' becomes 'Person 2', which
		// holds no ';' or '#', so 'Person ' is removed and ' 2' is appended. Several passengers,
		// still joined by ';', add nothing.
		String tmp = passengers.replace(";;", ";");
		String oldpax = passengers;

		while (tmp.compareTo(oldpax) != 0) {
			oldpax = tmp;
			tmp = tmp.replace(";;", ";");
		}

		if (tmp.startsWith(";")) {
			tmp = tmp.substring(1);
		}

		if (tmp.endsWith(";")) {
			tmp = tmp.substring(0, tmp.length() - 1);
		}

		if (!tmp.contains(";") && !tmp.contains("#")) {
			tmp = tmp.replaceAll("Person ", "");
			label.append(" ");
			label.append(tmp);
		}

		// build description
		final StringBuilder description = new StringBuilder();

		// The description is parameter 7, then ' - ' and parameter 8 when set; with only 8 set it
		// begins with ' - '.
		if (hasParam(parameters, 7)) {
			description.append(parameters.get(7)[1]);
		}

		if (hasParam(parameters, 8)) {
			description.append(" - ");
			description.append(parameters.get(8)[1]);
		}

		favorit.add(label.toString());
		favorit.add(description.toString());
		return favorit;
	}

	/**
	 * True only when the key exists, its array is non-null and the array's second entry is neither
	 * null nor empty.
	 */
	private boolean hasParam(final HashMap<Integer, String[]> parameters, final int param) {
		final boolean set = parameters.containsKey(param) && (parameters.get(param) != null)
				&& !TextUtils.isEmpty(parameters.get(param)[1]);
		return set;
	}
}
