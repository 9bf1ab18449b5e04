package de.norlalin.htd.android.lib.external;

import android.app.Dialog;

import de.norlalin.htd.android.lib.AppConfigurationLoader;
import de.norlalin.htd.android.lib.HTDHiddenActivity;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.pauswahl.obj.Product;
import de.norlalin.htd.android.lib.util.AppConfiguration;
import de.norlalin.htd.android.lib.util.GisZone;
import de.norlalin.htd.android.lib.util.GlobalData;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.RegionChangeListener;
import de.norlalin.htd.android.lib.util.RegionSwitcher;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Finds popular products for a region, narrowed by the connector's location when two or three
 * coordinates are given.
 */
public class GisTopSellerHandler implements DataListener, RegionChangeListener {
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
		RegionSwitcher thisDataUpdate = new RegionSwitcher(activity, this);
		thisDataUpdate.switchRegion(kvp);
	}

	@Override
	public void onHtdRegionChanged() {
		// Without a usable coordinate every configured product is returned and no request is made.
		if (geoCoordinate == null || geoCoordinate.length < 2 || geoCoordinate.length > 3) {
			connector.setResult(1); // Meldung an Activity zurückgeben

			// Beliebte Streifen ermitteln
			AppConfiguration appConfiguration = AppConfigurationLoader.load(activity);
			HashMap<Integer, String> topsellers = new HashMap<Integer, String>();
			for (Product zone : (List<Product>) appConfiguration.getProducts()) {
				// Map keys are product id plus one.
				topsellers.put(zone.getId() + 1, zone.getName());
			}
			connector.setTopsellers(topsellers);

			activity.finishForResult(this.connector);
		} else {
			// Geo-Location Koordinaten ermitteln und Streifen abfragen
			final String query =
					"<gisQueryTopSeller kvpId=\"$KVP$\" pv=\"$PV$\" ver=\"3.0.1\" lat=\"$LATITUDE$\" lon=\"$LONGITUDE$\"></gisQueryTopSeller>";

			// The returned value is unused; the error state is read again in onDataAvailable.
			GlobalData.getLastError();
			DownloadTask fahrschein = new DownloadTask(this, "generic.GisServiceProcess");
			// Only latitude and longitude are sent; a third coordinate is accepted but ignored.
			fahrschein
					.execute(new String[] { query.replace("$KVP$", String.valueOf(kvp))
							.replace("$PV$", String.valueOf(RouteSearchState.getPvId()))
							.replace("$LATITUDE$", String.valueOf(geoCoordinate[0]))
							.replace("$LONGITUDE$", String.valueOf(geoCoordinate[1])), null, null });
		}
	}

	@Override
	public void onProgress(String message) {
		// A new dialog replaces the field each time, so only the latest one is dismissed in
		// hideProgress.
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

		// Any stored error gives result 2 with no top sellers.
		if (!StringUtils.isNotEmpty(GlobalData.getLastError())) {
			List<GisZone> zones = GlobalData.getGisResults();
			// Beliebte Streifen ermitteln
			AppConfiguration appConfiguration = AppConfigurationLoader.load(activity);
			HashMap<Integer, String> topsellers = new HashMap<Integer, String>();
			for (Product zone : (List<Product>) appConfiguration.getProducts()) {
				for (GisZone busRegion : zones) {
					// Region and zone indices are one-based; index 3 must equal mask value 4 (1 <<
					// 2). Both masks must match exactly.
					if (zone.getMasks()[1] == 1 << (int) (busRegion.getRegionIndex() - 1L)
							&& zone.getMasks()[5] == 1 << (int) (busRegion.getZoneIndex() - 1L)) {
						AppLog.info(logTag, "addTopseller: " + zone.getName());
						topsellers.put(zone.getId() + 1, zone.getName());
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
