/*
 * Lists the plan documents stored for the active KVP id and opens a chosen one in an external
 * viewer. onResume and the update menu item send a file-list request through NetworkTaskLauncher,
 * and taps either open a local file or request its download. Every request reports back to
 * onDataAvailable, which reads the shared requestMode field (1 for the list, 2 for a single file)
 * to choose between rebuilding the list from the database and opening selectedPlan. For that
 * reason selectedPlan must be set before any mode-2 request is sent.
 */
package de.norlalin.htd.android.lib;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.Document;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.FileUtil;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class PlanListFragment extends BaseFragment
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DataListener {
	/**
	 * Holds one HashMap per document with keys icon, title, datum and plan_obj. When the list is
	 * not empty, its positions match the ListView rows.
	 */
	private ArrayList entries = new ArrayList();
	private ListView listView;
	/**
	 * Set by item clicks and read by openPlan, including when a download finishes later.
	 */
	private Document selectedPlan = null;
	private int requestMode = 1;

	/**
	 * The KVP id comes from preferences, with -1 when none is stored. Resetting requestMode here
	 * means every list request is handled as mode 1. For example, id 7 gives <downloadFileList
	 * kvpId="7" fileType="*"/>.
	 */
	private String buildListRequest() {
		String str;
		int kvp_id = GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1);
		requestMode = 1;
		str = "<downloadFileList kvpId=\"" + kvp_id + "\"" + " fileType=\"*\"/>";
		return str;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.main_menu_update, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The superclass handles the item first, and the update item is checked only if it did
		// not.
		boolean handled = super.onOptionsItemSelected(item);
		if (!handled) {
			if (item.getItemId() == R.id.menu_item_UpdateList) {
				handled = true;
				de.norlalin.htd.android.lib.network.NetworkTaskLauncher.launch(new RequestBuilder()
						.withNetworkCallback(this)
						.withProcess("generic.DownloadProzess")
						.withPayload(buildListRequest())
						.withIdlingResource(getIdlingHandler())
						.build());
			}
		}
		return handled;
	}

	/**
	 * Download zuende
	 */
	@Override
	public void onDataAvailable(String aProcess) {
		String errStr = ProcessDataHandler.consumeErrorMessage();
		// A non-empty message means the request failed, so an error dialog is shown and the list
		// is rebuilt from the database, whatever the mode.
		if (errStr.length() != 0) {
			ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder().setContext(getActivity()).setTitle(aProcess).setMessage(errStr).build());
			refreshList();
		} else {
			// Values other than 1 or 2 leave the screen unchanged.
			switch (requestMode) {
			case 1:
				refreshList();
				break;
			case 2:
				openPlan();
				break;
			}
		}
	}

	private void loadPlans() {
		HashMap hashMap;
		String title = "";
		// Builds a new list instead of clearing the old one, so the adapter made earlier keeps its
		// own rows until refreshList sets a new one.
		entries = new ArrayList();

		int kvp_id = GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1);
		Vector<Document> objs = DbHandler.getInstance(getActivity()).getDocuments(kvp_id);
		for (Document obj : objs) {

			int icon = R.drawable.ic_plan;

			Calendar cal = Calendar.getInstance();
			cal.setTime(obj.getTimestamp());
			String datum = DateUtil.formatDateTime(cal);
			int bildres = icon;

			hashMap = new HashMap();
			hashMap.put("icon", (Object) bildres);
			title = obj.getName();
			// Zweistelliges Sortierpraefix "NN_" entfernen
			if (title.length() > 2 && title.charAt(2) == '_') {
				try {
					Integer.parseInt(title.substring(0, 2));
					title = title.substring(3);
				} catch (NumberFormatException e) {
				}
			}
			/* Umlaute umsetzten */
			hashMap.put("title", title
					.replaceAll("__ae", "\u00E4").replaceAll("__oe", "\u00F6").replaceAll("__ue", "\u00FC")
					.replaceAll("__Ae", "\u00C4").replaceAll("__Oe", "\u00D6").replaceAll("__Ue", "\u00DC")
					.replaceAll("__ss", "\u00DF")
					.replaceAll("_", " ").trim());
			hashMap.put("datum", datum);
			hashMap.put("plan_obj", obj);
			entries.add(hashMap);
		} // end for

	}

	// Liste neu aufbauen und anzeigen
	private void refreshList() {
		loadPlans();
		// On an empty result the placeholder rows from makeEmptyList are shown and
		// m_isEmptyListShown is set, so the click handlers do not index into entries.
		if (entries.size() == 0) {
			makeEmptyList();
			m_isEmptyListShown = true;
			SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), m_myListNoEntry,
					R.layout.menu_row_text_only, new String[] { "title" },
					new int[] { R.id.txt_title });
			listView.setAdapter(simpleAdapter);
		} else {
			SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), entries, R.layout.doc_listitem,
					new String[] { "title", "icon" }, new int[] { R.id.text1, R.id.imageView1 });
			m_isEmptyListShown = false;
			listView.setAdapter(simpleAdapter);
			// The short-click listener is attached only when there are real rows. The long-click
			// listener below is attached in both cases, so a long press on the placeholder
			// requests the list again.
			listView.setOnItemClickListener(this);
		}

		listView.setOnItemLongClickListener(this);
		updateHeader(getString(R.string.menu_Linienplaene));
	}

	/**
	 * Plan Objekt auswahl und entweder Anzeigen oder Downloaden
	 */

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		// Placeholder rows have no matching entry, so they are ignored.
		if (!m_isEmptyListShown) {
			selectedPlan = (Document) ((HashMap) entries.get(position)).get("plan_obj");
			// An existing local file opens at once. Otherwise a downloadFile request for that
			// kvpId, name and extension is sent, and mode 2 makes onDataAvailable open it once the
			// download completes.
			if (selectedPlan.checkExists() == true) {
				openPlan();

			} else {
				String comm = "<downloadFile kvpId=\"" + selectedPlan.getKvpId() + "\"";
				comm += " fileName=\"" + selectedPlan.getName() + "\"";
				comm += " fileType=\"" + selectedPlan.getExtension() + "\" />";

				requestMode = 2;
				de.norlalin.htd.android.lib.network.NetworkTaskLauncher.launch(new RequestBuilder()
						.withNetworkCallback(this)
						.withProcess("generic.DownloadProzess")
						.withPayload(comm)
						.withIdlingResource(getIdlingHandler())
						.build());
			}
		}
	}

	/**
	 * Plan auswahl - Anfrage starten um Plan zu laden, bei leerer Liste die Liste neu anfordern
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// A long press downloads the file again even if a local copy exists. On the placeholder
		// list it requests the list instead, which also sets mode 1.
		if (m_isEmptyListShown == false) {
			selectedPlan = (Document) ((HashMap) entries.get(position)).get("plan_obj");
			String comm = "<downloadFile kvpId=\"" + selectedPlan.getKvpId() + "\"";
			comm += " fileName=\"" + selectedPlan.getName() + "\"";
			comm += " fileType=\"" + selectedPlan.getExtension() + "\" />";

			requestMode = 2;
			de.norlalin.htd.android.lib.network.NetworkTaskLauncher.launch(new RequestBuilder()
					.withNetworkCallback(this)
					.withProcess("generic.DownloadProzess")
					.withPayload(comm)
					.withIdlingResource(getIdlingHandler())
					.build());

		} else {
			de.norlalin.htd.android.lib.network.NetworkTaskLauncher.launch(new RequestBuilder()
					.withNetworkCallback(this)
					.withProcess("generic.DownloadProzess")
					.withPayload(buildListRequest())
					.withIdlingResource(getIdlingHandler())
					.build());
		}
		// Returning true consumes the long press, so no short click fires after it.
		return true;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.frag_list, container, false);
		listView = (ListView) v.findViewById(R.id.main_listview);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume asks the server for a new list. Rows appear only when onDataAvailable calls
		// refreshList.
		de.norlalin.htd.android.lib.network.NetworkTaskLauncher.launch(new RequestBuilder()
				.withNetworkCallback(this)
				.withProcess("generic.DownloadProzess")
				.withPayload(buildListRequest())
				.withIdlingResource(getIdlingHandler())
				.build());
	}

	/**
	 * Plan mit externem Viewer anzeigen (selectedPlan bekannt)
	 */
	private void openPlan() {
		// The MIME type comes from the file name's ending, ignoring case: "plan.PDF" gives
		// application/pdf, png gives image/png, and anything else is treated as text/html.
		String selFile = selectedPlan.buildFileName();
		String fileTyp = "text/html";
		if (selFile.toLowerCase(m_Locale).endsWith("pdf")) {
			fileTyp = "application/pdf";
		} else {
			if (selFile.toLowerCase(m_Locale).endsWith("png")) {
				fileTyp = "image/png";
			}
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType(fileTyp);
		// If no installed activity can view this type, a toast is shown and nothing is opened.
		List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0) {
			// If the file is missing, nothing is opened. Any exception, such as an authority that
			// does not match the app's configured FileProvider, is only printed.
			try {
				File htdFile = FileUtil.getHtdlibFile(getActivity(), selFile);
				if (htdFile.exists()) {
					Uri htdFileUri = FileProvider.getUriForFile(getActivity(),
							getActivity().getPackageName() + ".htdfileprovider", htdFile);
					AppLog.debug(getTAG(), "Uri: " + htdFileUri.toString());
					openWithViewer(fileTyp, htdFileUri);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			Toast.makeText(getActivity(), getText(R.string.err_kein_pdf_viewer), Toast.LENGTH_LONG).show();
		}
	}

	private void openWithViewer(String fileTyp, Uri htdFileUri) {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// setFlags replaces all flags, so this intent carries only the read grant and not the
		// new-task flag used for the query in openPlan.
		intent.setDataAndType(htdFileUri, fileTyp);
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// Below API 19, read access is also granted explicitly to each package that can resolve
		// the intent.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				getActivity().grantUriPermission(packageName, htdFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		}
		// Starting only when an activity resolves the intent avoids an ActivityNotFoundException.
		if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
			getActivity().startActivity(intent);
		}
	}

	@Override protected String getTAG() {
		return "LinienPlanList";
	}

	@Override
	public BaseFragment reset() {
		// Discards the rows without touching the adapter and returns this same fragment.
		entries = new ArrayList();
		return this;
	}
}
