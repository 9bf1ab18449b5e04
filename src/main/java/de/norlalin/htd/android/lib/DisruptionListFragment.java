/*
 * Shows the disruption messages stored for the active region, reading them from the database and
 * refreshing them through a network download. When the activity is created, it starts a download
 * request for the active region and at once shows what the database already holds. When the
 * download callback reports no error, the list is rebuilt from the database. Each row keeps its
 * message object, so a tap opens either a plain info dialog or, when the message has HTML or a
 * URL, a web view fragment.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import de.norlalin.htd.android.lib.ausk.AuskunftMessage;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;

/**
 * Display a List of the current Disruptions of the active region.
 */
public class DisruptionListFragment extends BaseFragment implements AdapterView.OnItemClickListener, DataListener
{
	/**
	 * The data entries for the ListView
	 */
	ArrayList entries = new ArrayList();
	ListView myListView = null;

	//
	// Fragment Lifecycle implementation
	//

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.frag_list, container, false);
		myListView = (ListView) v.findViewById(R.id.main_listview);

		return v;
	}

	// Called when the activity is created
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      
		// -1 is the value used when no region has been stored yet; loadEntries reads the same key
		// with the same default.
		int activeKvp = GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1);
		boolean listEmpty = DbHandler.getInstance(getActivity()).getStoerungen(activeKvp).size() == 0;

		RequestBuilder builder = new RequestBuilder()
				.withNetworkCallback(this)
				.withProcess("generic.DownloadProzess")
				.withPayload("<downloadStoerungsmeldung kvpId=\"" + activeKvp + "\"/>")
				.withIdlingResource(getIdlingHandler());

		// Retry stays on only when the cache is empty; if disruptions are already stored, the
		// request is built without retry.
		if (!listEmpty)
		{
			builder.disableRetry();
		}
		NetworkTaskLauncher.launch(builder.build());
		// Cached entries show right away; the download result redraws the list later through
		// onDataAvailable.
		showEntries();
    }

	@Override
	public void onResume()
	{
		super.onResume();
		updateHeader(getString(R.string.menu_Stoerungen));
	}

	//
	// BaseFragment implementation
	//

	@Override
	public BaseFragment reset()
	{
		return this;
	}

	@Override
	protected String getTAG()
	{
		return "StoerungsMeldungen";
	}

	//
	// DataListener implementation
	//

	@Override
	public void onDataAvailable(String process)
	{
		// Takes the pending process error; a non-empty message gets an error dialog titled with
		// the process name instead of a list refresh.
		String l_errorMessage = ProcessDataHandler.consumeErrorMessage();
		if (l_errorMessage.length() != 0)
		{
			ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder().setContext(getActivity())
					.setTitle(process)
					.setMessage(l_errorMessage).build());
		} else
		{
			// The fragment may be detached by the time the download finishes, and then the refresh
			// is skipped.
			if (getActivity() != null)
				showEntries();
		}
	}

	/**
	 * Loads the entries from the database into the entries list.
	 */
	private void loadEntries()
	{
		String datetime;
		// A new list is created rather than cleared, so the adapter set earlier keeps its old rows
		// until showEntries installs a new adapter.
		entries = new ArrayList();
		int kvp = GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1);
		Collection<AuskunftMessage> messages = DbHandler.getInstance(getActivity()).getStoerungen(kvp);
		for (AuskunftMessage message : messages)
		{
			datetime = DateUtil.formatDateTime(message.getDate());

			HashMap map = new HashMap();
			map.put("datetime", datetime);
			map.put("text", message.getText());
			// The message itself goes under a key that no adapter view binds, so onItemClick can
			// get it back by row position.
			map.put("stoer_obj", message);

			entries.add(map);
		}
	}

	private void showEntries()
	{
		loadEntries();

		SimpleAdapter listQ = null;
		// With no entries, a one-row placeholder built by makeEmptyList is shown under the title
		// key. Clicks are switched off, so a tap on the placeholder never reaches onItemClick and
		// never indexes into the empty entries list.
		if (entries.size() == 0)
		{
			makeEmptyList();
			m_isEmptyListShown = true;
			
			listQ = new SimpleAdapter(
					getActivity(),
					m_myListNoEntry,
					R.layout.menu_row_text_only,
					new String[]{"title"},
					new int[]{R.id.txt_title});
			
			myListView.setAdapter(listQ);
			myListView.setOnItemClickListener(null);
		} else
		{
			listQ = new SimpleAdapter(
					getActivity(),
					entries,
					R.layout.stoermeld_listitem,
					new String[]{"datetime", "text"},
					new int[]{R.id.text1, R.id.text_stoermeld});
			m_isEmptyListShown = false;
			
			myListView.setAdapter(listQ);
			// Clicks are enabled only here, where row positions match indexes in entries.
			myListView.setOnItemClickListener(this);
		}
	}

	//
	// OnItemClickListener implementation
	//

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		AuskunftMessage message = (AuskunftMessage) ((HashMap) entries.get(position)).get("stoer_obj");
		// A message with neither HTML content nor a URL has only its text, so it goes into an info
		// dialog. Otherwise the web view fragment loads the URL, or the HTML if there is no URL.
		if (!StringUtils.hasText(message.getHtmlContent()) && !StringUtils.hasText(message.getUrl()))
		{
			InfoDialogs.showInfoMessage(getActivity(), message.getText());
		} else
		{
			DisruptionWebViewFragment l_req = new DisruptionWebViewFragment(message);
			l_req.setTitle(getResources().getString(R.string.lbl_Stoerungsmeldung));
			switch2Next(l_req);
		}
	}
}
