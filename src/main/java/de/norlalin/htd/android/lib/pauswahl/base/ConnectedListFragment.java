/*
 * Shows the tariff items of one list parameter that are still allowed, and records the one the
 * user taps. On each resume it reloads the caller's connector, restores the selection passed as
 * "currTicket", filters the tariff's items by that parameter's mask, and then either lists them
 * or, when only one is left, chooses it directly. Choosing writes the item's index, code, name and
 * the narrowed masks into the shared selection held by FragmentFactory, then asks
 * ParamStepResolver for the next screen. The list view is created in onCreateView, so the adapter
 * can only be filled after that.
 */
package de.norlalin.htd.android.lib.pauswahl.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamStepResolver;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.TicketProperties;

/**
 * A wizard step that lists the tariff's items of one parameter (0..5) which the choices so far
 * still allow (their bit is set in the selection's mask). Choosing an item sets the parameter
 * and narrows the others to the item's combinations; a single remaining item is chosen at once.
 * A calling app's connector (EXTERNAL_CONNECTOR) may preset choices (see the subclasses).
 */
public abstract class ConnectedListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private final int paramId;
    /**
     * Stays null unless the activity's intent carries the extra, and is read again on every
     * resume.
     */
    protected ExternalConnector connector;
    /** The items shown, in list order. */
    protected List items;
    private ListView listView;

    protected ConnectedListFragment(int paramId) {
        this.paramId = paramId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_list, container, false);
        listView = (ListView) view.findViewById(R.id.main_listview);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && getActivity().getIntent() != null) {
            connector = (ExternalConnector) getActivity().getIntent().getSerializableExtra("EXTERNAL_CONNECTOR");
        }
        TicketSelection selection = FragmentFactory.getSelection();
        // The serialized selection from the arguments replaces the shared one before filtering, so
        // the mask is the one the previous step left; text that parse rejects leaves the shared
        // selection as it was.
        if (getArguments() != null && getArguments().getString("currTicket") != null) {
            selection.parse(getArguments().getString("currTicket"));
        }
        KvpConfig2 config = KvpConfig2.getExistingInstance();
        items = new ArrayList();
        Vector all = config == null ? null : config.getItems(paramId);
        // A long mask can address only the first 64 items. Example: mask 0b101 over items A, B, C
        // keeps A and C.
        for (int i = 0; all != null && i < all.size() && i < 64; i++) {
            if ((selection.filterValues[paramId] & (1L << i)) != 0) {
                items.add(all.get(i));
            }
        }
        if (config != null) {
            try {
                // The title comes from the chosen tariff's labels (the position of its single
                // bit), or from tariff 0 while no tariff is chosen; when no label exists the
                // header is left as it is.
                updateHeader(config.getLabel(selection.isFilterSet(0)
                        ? Long.numberOfTrailingZeros(selection.filterValues[0]) : 0, paramId));
            } catch (RuntimeException e) {
                // no title configured for this step
            }
        }
        populateAdapter();
    }

    /** Shows the items; with a single item it is chosen without asking. */
    public void populateAdapter() {
        // An empty list falls through and shows no rows.
        if (items.size() == 1) {
            selectItem((TicketProperties) items.get(0), true);
            return;
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object o : items) {
            Map<String, Object> row = new HashMap<>();
            row.put("title", ((TicketProperties) o).getName());
            row.put("icon", R.drawable.ic_eintrag);
            rows.add(row);
        }
        listView.setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.menu_row,
                new String[]{"title", "icon"}, new int[]{R.id.txt_title, R.id.img_user}));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the filtered list, so in the A, C example position 1 is C.
        selectItem((TicketProperties) items.get(position), false);
    }

    /**
     * Sets the parameter to the item and goes on; autoquery (chosen without the user) replaces
     * this step in the back stack.
     */
    public void selectItem(TicketProperties item, boolean autoquery) {
        TicketSelection selection = FragmentFactory.getSelection();
        KvpConfig2 config = KvpConfig2.getExistingInstance();
        // The item's index in the full list becomes its bit, not its index in the filtered list: C
        // gives index 2 and mask 0b100.
        int index = config == null ? -1 : config.getItems(paramId).indexOf(item);
        selection.setFilterBit(paramId, index);
        selection.selection[paramId] = item.code;
        selection.path[paramId] = item.getName();
        // The other list parameters that are not chosen yet keep only the items that fit this one.
        selection.restrict(paramId, item.getValues());
        if (paramId == 1 && item.needsFromTo2() != 0) {
            // the area says how its start and destination (fromto) and its zone are entered
            selection.fromMode = item.needsFromTo2();
            selection.toMode = item.needsZone2();
        }
        Bundle args = new Bundle();
        // Passes this step's remaining order on. Without arguments the array is null, so the
        // resolver finds no steps and goes to the purchase screen.
        args.putIntArray("nextParams", getArguments() == null ? null : getArguments().getIntArray("nextParams"));
        switchToNext(args, autoquery);
    }

    public void switchToNext(Bundle nextFragmentArgs, boolean autoquery) {
        switch2Next(ParamStepResolver.resolveNextStep(nextFragmentArgs, this), autoquery);
    }

    /** Clears this step's parameter, so the step asks again. */
    @Override
    public BaseFragment reset() {
        // Sets the mask back to -1 (all items) and turns the flag off; masks in other parameters
        // that this choice narrowed stay as they are.
        FragmentFactory.getSelection().setFilterBit(paramId, -1);
        return this;
    }
}
