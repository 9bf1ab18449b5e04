/*
 * Base for a step whose choices are fixed rather than taken from a tariff mask. Once the activity
 * exists, it restores the selection passed as "currTicket", lets the subclass fill listItems, and
 * binds them to the list. Clicks reach the subclass only when the subclass implements the click
 * listener.
 */
package de.norlalin.htd.android.lib.pauswahl.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;

/**
 * A wizard step that lists fixed choices for one parameter: the subclass fills listItems (maps
 * with "title" and "icon") in initialize and handles the click.
 */
public abstract class SelectListFragment extends BaseFragment {

    private final int paramId;
    /**
     * Filled by initialize; each map needs the "title" and "icon" keys that the adapter reads.
     */
    protected List<Map> listItems;

    protected SelectListFragment(int paramId) {
        this.paramId = paramId;
    }

    public abstract void initialize(Context context);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.frag_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null && getArguments().getString("currTicket") != null) {
            FragmentFactory.getSelection().parse(getArguments().getString("currTicket"));
        }
        // Runs after the selection is restored, so initialize can base its choices on it.
        initialize(getActivity());
        ListView listView = (ListView) getView().findViewById(R.id.main_listview);
        listView.setAdapter(new SimpleAdapter(getActivity(), (List) listItems, R.layout.menu_row,
                new String[]{"title", "icon"}, new int[]{R.id.txt_title, R.id.img_user}));
        // Without the listener interface the list still shows, but taps do nothing.
        if (this instanceof AdapterView.OnItemClickListener) {
            listView.setOnItemClickListener((AdapterView.OnItemClickListener) this);
        }
    }

    /** Clears this step's parameter, so the step asks again. */
    @Override
    public BaseFragment reset() {
        // Clears only the chosen flag and the code; the mask and the text stay.
        FragmentFactory.getSelection().setFlags[paramId] = false;
        FragmentFactory.getSelection().selection[paramId] = "";
        return this;
    }
}
