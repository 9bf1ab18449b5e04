/*
 * Shows a fixed service menu of three rows, each with an icon and a title; tapping the night
 * timetable row opens a web view fragment with the operator's night traffic URL. The rows are
 * rebuilt on every resume, when the hosting activity is also told to stop location updates. The
 * click handler finds the tapped row by comparing its title text.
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
import java.util.HashMap;

import de.norlalin.htd.android.lib.api.OperatorLinks;
import de.norlalin.htd.android.lib.location.LocationService;
import de.norlalin.htd.android.lib.util.AppLog;

public class ServiceOverviewFragment extends BaseFragment implements AdapterView.OnItemClickListener
{

    private ArrayList items = new ArrayList();
    private ListView listView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        AppLog.debug("ServiceOverviewFragment", "onCreateView");
        View v = inflater.inflate(R.layout.frag_list, container, false);
        listView = (ListView) v.findViewById(R.id.main_listview);
        // The listener is set once here, while the adapter is replaced on each resume.
        listView.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Rows are matched by their displayed title, ignoring case; taps on the other two rows do
        // nothing.
        String title = (String) ((HashMap) items.get(position)).get("title");
        if (title.equalsIgnoreCase(getText(R.string.menu_service_nachtfahrplan).toString()))
        {
            openNightTimetable();
        }
    }

    /**
     * Opens the night timetable using a webview
     */
    private void openNightTimetable()
    {
        WebViewFragment l_webFrag = new WebViewFragment();
        l_webFrag.setHeader(getString(R.string.menu_service_nachtfahrplan));
        l_webFrag.setUrl(OperatorLinks.getNightTrafficUrl());
        switch2Next(l_webFrag);
    }

    private void loadItems()
    {
        items = new ArrayList();

        // Each pair holds an icon drawable and a title string resource; the map keys must match
        // the adapter's from-array in onResume.
        int cellIds[][] = new int[][]{
                {R.drawable.icm_doc, R.string.menu_service_nachtfahrplan},
                {R.drawable.icm_servicepoint, R.string.menu_service_kundencenter},
                {R.drawable.icm_servicepoint, R.string.menu_service_vertriebsstellen},
        };

        for (int[] cellId : cellIds)
        {
            HashMap map = new HashMap();
            // The icon is stored as a resource id, which SimpleAdapter binds to the ImageView as
            // an image resource.
            map.put("icon", cellId[0]);
            map.put("title", getText(cellId[1]).toString());
            items.add(map);
        }
    }

    @Override
    public BaseFragment reset()
    {
        items = new ArrayList();
        return this;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The hosting activity must implement LocationService, or this cast throws.
        if (getActivity() != null)
            ((LocationService) getActivity()).stopLocationUpdates();
        AppLog.debug("ServiceOverviewFragment", "onResume()");
        // Items are reloaded before the adapter is built, since reset empties them.
        loadItems();
        SimpleAdapter adapter = new SimpleAdapter(
                getActivity(),
                items,
                R.layout.menu_row,
                new String[]{"title", "icon"},
                new int[]{R.id.txt_title, R.id.img_user}
        );
        listView.setAdapter(adapter);
        updateHeader(getString(R.string.menu_service_title));
    }

    @Override
    protected String getTAG()
    {
        return "ServiceOverviewFragment";
    }
}
