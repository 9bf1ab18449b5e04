/*
 * Finds the popular zones for a region and hands them back to a hidden activity through an
 * ExternalConnector. execute loads tariff data for the connector's initial kvp, passing this
 * handler as callback. execute2 either copies every configured top seller when the coordinate
 * array is unusable, or sends a GIS query for the coordinates through DownloadTask.
 * onDataAvailable keeps only the top sellers whose filter matches one of the returned areas. Each
 * path sets result 1, or 2 when an error message is present, and then calls finishForResult.
 */
package de.norlalin.htd.android.lib.external;

import android.app.Dialog;

import de.norlalin.htd.android.lib.HTDHiddenActivity;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Item;
import de.norlalin.htd.android.lib.util.Callback;
import de.norlalin.htd.android.lib.util.GisObject;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TariffLoader;

import java.util.HashMap;
import java.util.List;

public class GisTopSellerHandler implements DataListener, Callback {
	private static final String logTag = GisTopSellerHandler.class.getSimpleName();

	private int kvp = 0;
	private Dialog progressDialog;
	private HTDHiddenActivity activity = null;
	private ExternalConnector connector = null;
	private double[] geoCoordinate = null;

	public GisTopSellerHandler(HTDHiddenActivity activity, ExternalConnector connector) {
		this.kvp = connector.getInitialKvp();
		this.geoCoordinate = connector.getGeoCoordinate();
		this.activity = activity;
		this.connector = connector;
	}

	public void execute() {
		AppLog.debug(logTag, "Switch to Org: " + kvp);
		TariffLoader thisDataUpdate = new TariffLoader(activity, this);
		thisDataUpdate.load(kvp);
	}

	@Override
	public void execute2() {
		// Only arrays of length 2 or 3 count as coordinates. Index 0 is sent as latitude and index
		// 1 as longitude; a third value is not used.
		if (geoCoordinate == null || geoCoordinate.length < 2 || geoCoordinate.length > 3) {
			connector.setResult(1); // Meldung an Activity zurückgeben

			// Beliebte Streifen ermitteln
			KvpConfig2 appConfiguration = KvpConfig2.getInstance(activity);
			HashMap<Integer, String> topsellers = new HashMap<Integer, String>();
			for (Screen2Item zone : (List<Screen2Item>) appConfiguration.getTopsellers()) {
				// Keys are the zone code plus one, so zones with equal codes overwrite each other.
				topsellers.put(zone.getCode() + 1, zone.getLabel());
			}
			connector.setTopsellers(topsellers);

			activity.finishForResult(this.connector);
		} else {
			// Geo-Location Koordinaten ermitteln und Streifen abfragen
			final String query =
					"<gisQueryTopSeller kvpId=\"$KVP$\" pv=\"$PV$\" ver=\"3.0.1\" lat=\"$LATITUDE$\" lon=\"$LONGITUDE$\"></gisQueryTopSeller>";

			// The return value is dropped here. onDataAvailable calls this again and treats a
			// non-empty result as a failure.
			ProcessDataHandler.consumeErrorMessage();
			DownloadTask fahrschein = new DownloadTask(this, "generic.GisServiceProcess");
			fahrschein
					.execute(new String[] { query.replace("$KVP$", String.valueOf(kvp))
							.replace("$PV$", String.valueOf(RouteSearchState.getPvId()))
							.replace("$LATITUDE$", String.valueOf(geoCoordinate[0]))
							.replace("$LONGITUDE$", String.valueOf(geoCoordinate[1])), null, null });
		}
	}

	@Override
	public void onProgress(String message) {
		// Each call assigns a new dialog, so hideProgress dismisses only the most recent one.
		progressDialog = ProgressDialogs.showWorkingDialog(activity);
	}

	@Override
	public void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onDataAvailable(String message) {
		AppLog.debug(logTag, "finishForResult!");

		if (!StringUtils.isNotEmpty(ProcessDataHandler.consumeErrorMessage())) {
			List<GisObject> zones = ProcessDataHandler.getAreas();
			// Beliebte Streifen ermitteln
			KvpConfig2 appConfiguration = KvpConfig2.getInstance(activity);
			HashMap<Integer, String> topsellers = new HashMap<Integer, String>();
			for (Screen2Item zone : (List<Screen2Item>) appConfiguration.getTopsellers()) {
				for (GisObject busRegion : zones) {
					// A zone matches when filter[1] is the bit for the area and filter[5] is the
					// bit for the quality. For example, area 3 and quality 1 need filter[1] == 4
					// and filter[5] == 1. A zone that matches several areas is put again under the
					// same key.
					if (zone.getFilter()[1] == 1 << (int) (busRegion.getArea() - 1L)
							&& zone.getFilter()[5] == 1 << (int) (busRegion.getQual() - 1L)) {
						AppLog.info(logTag, "addTopseller: " + zone.getLabel());
						topsellers.put(zone.getCode() + 1, zone.getLabel());
					}
				}
			}
			connector.setResult(1); // Meldung an Activity zurückgeben
			connector.setTopsellers(topsellers);
		} else {
			connector.setResult(2); // Meldung an Activity zurückgeben
		}

		activity.finishForResult(this.connector);
	}
}
