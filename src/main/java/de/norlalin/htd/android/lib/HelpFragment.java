/*
 * Shows a fixed list of help topics and opens the chosen topic in a web view fragment. The list is
 * rebuilt from string and drawable resources on every onResume and bound by title only. A tap uses
 * the item's localized title to look up a URL via HelpLinks, then hands the URL and the title to a
 * new WebViewFragment.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import de.norlalin.htd.android.lib.api.HelpLinks;
import de.norlalin.htd.android.lib.util.AppLog;

public class HelpFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Each entry is a map with an "icon" drawable id and a localized "title". Entry positions
     * match list rows, which onItemClick relies on.
     */
    private ArrayList helpItems = new ArrayList();

    private ListView helpListView = null;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The header is set as soon as the fragment attaches, before any view exists.
        updateHeader(this.getString(R.string.menu_Hilfe));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        AppLog.debug("Hilfe", "onCreateView - used to read data from DB");

        final View v = inflater.inflate(R.layout.frag_list, container, false);

        this.helpListView = (ListView) v.findViewById(R.id.main_listview);
        // The adapter is not set here; onResume fills the list each time the fragment resumes.
        this.helpListView.setOnItemClickListener(this);

        return v;
    }

    @Override
    public void onItemClick(final AdapterView a, final View v, final int position, final long id) {
        // URLs ermitteln
        final HashMap selectedItem = (HashMap) this.helpItems.get(position);
        // The localized title text is the key passed to HelpLinks.getMenuUrl, and the same text
        // becomes the web view's header.
        final String menuItem = (String) selectedItem.get("title");
        final String url = HelpLinks.getMenuUrl(menuItem);

        AppLog.debug("Hilfe", "Öffne URL " + url);

        // URL im WebView aufrufen
        final WebViewFragment webFragment = new WebViewFragment();
        webFragment.setHeader(menuItem);
        webFragment.setUrl(url);

        super.switch2Next(webFragment);
    }

    /**
     * Hilfemenu-Einträge für das ListView laden
     */
    private void loadHelpItems() {
        // A new list replaces the old one, so repeated resumes do not append the five topics
        // again.
        this.helpItems = new ArrayList();

        // Drawable, ItemName
        final int[][] liste = {{R.drawable.ic_hilfe, R.string.menu_FAQ}, {R.drawable.ic_phone, R.string.menu_Kontakt},
                {R.drawable.ic_paragraph, R.string.menu_AGB},
                {R.drawable.ic_doc, R.string.menu_DS},
                {R.drawable.ic_doc, R.string.menu_Impressum}};

        // Each pair holds a drawable id and a string resource id, giving five topics in this
        // order.
        for (int i = 0; i < liste.length; i++) {
            final HashMap item = new HashMap();
            item.put("icon", liste[i][0]);
            item.put("title", this.getText(liste[i][1]).toString());
            this.helpItems.add(item);
        }
    }

    @Override
    public BaseFragment reset() {
        // Only the items are dropped; the next onResume reloads them.
        this.helpItems = new ArrayList();
        return this;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("Hilfe", "onResume()");

        loadHelpItems();

        // The adapter binds only the "title" key, into txt_title.
        final SimpleAdapter mSchedule = new SimpleAdapter(getActivity(),
                this.helpItems, R.layout.menu_row_text_only, new String[]{"title"},
                new int[]{R.id.txt_title});
        this.helpListView.setAdapter(mSchedule);
    }

    @Override
    protected String getTAG() {
        return "Hilfe";
    }
}
