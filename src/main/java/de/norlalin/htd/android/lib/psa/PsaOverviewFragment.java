/*
 * Lists the routes found between a start and a destination and turns a tapped route into a ticket
 * selection that opens the next selection step. On resume it either downloads the price level
 * results into the shared RouteSearchState or reuses routes already held there, then lists each
 * route's title. A tap builds a fresh shared TicketSelection from the route. If that cannot finish
 * the selection at once, TariffLoader loads tariffs with this fragment as Callback; otherwise
 * execute2 runs directly. execute2 picks the step order, resolves the next screen and switches to
 * it.
 */
package de.norlalin.htd.android.lib.psa;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.RouteEntry;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.TimeSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamStepResolver;
import de.norlalin.htd.android.lib.pauswahl.obj.ScreenListItem;
import de.norlalin.htd.android.lib.pauswahl.obj.SelectionOption;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.Callback;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.TariffLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class PsaOverviewFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, DataListener, Callback {
    private String startStation = "";
    private String destination = "";
    private PsaEntry searchCriteria = null;
    /**
     * One map per route, in the order of RouteSearchState.getRoutes(); onItemClick relies on that
     * order when indexing by position.
     */
    private ArrayList resultItems;
    private AdapterView resultList;
    private int activeKvp;
    /**
     * Set in onItemClick before execute2 can run, and read there.
     */
    private RouteEntry selectedEntry;

    /**
     * Android needs a public no-argument constructor; a recreated fragment takes the start,
     * destination and search setting from its arguments.
     */
    public PsaOverviewFragment() {

    }

    /**
     * Stores the values both in fields and in arguments, so a copy recreated through the
     * no-argument constructor can restore them in onActivityCreated.
     */
    public PsaOverviewFragment(String startStation, String destination, PsaEntry searchCriteria) {
        this.startStation = startStation;
        this.destination = destination;
        this.searchCriteria = searchCriteria;
        Bundle args = new Bundle();
        args.putString("start", startStation);
        args.putString("destination", destination);
        args.putSerializable("searchCriteria", searchCriteria);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        AppLog.debug(getTAG(), "onCreateView()");
        return inflater.inflate(R.layout.screen_vba_overview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a fragment whose fields were never set restores from arguments; one built with the
        // three-argument constructor already has searchCriteria.
        if (searchCriteria == null && getArguments() != null) {
            startStation = getArguments().getString("start");
            destination = getArguments().getString("destination");
            searchCriteria = (PsaEntry) getArguments().getSerializable("searchCriteria");
        }

        resultList = (ListView) findViewById(R.id.lv_vba_result);
        resultList.setOnItemClickListener(this);

        View footer = findViewById(R.id.screen_vba_overview_footer);
        footer.setVisibility(View.GONE);

        activeKvp = GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1);
    }

    @Override
    public void onResume() {
        super.onResume();

        AppLog.debug(getTAG(), "onResume()");

        updateHeader(getString(R.string.menu_PSA));
        ((TextView) findViewById(R.id.tv_Start)).setText(startStation);
        ((TextView) findViewById(R.id.tv_Ziel)).setText(destination);

        // Cached routes are reused without a download; calling onDataAvailable with the download's
        // own process name lets both paths share one listing step.
        if (RouteSearchState.getRoutes().size() == 0)
            requestPriceLevels(buildRequest());
        else
            onDataAvailable("generic.PreisstufenAuskunftProzess");
    }

    private void requestPriceLevels(SelectionOption buildRequest) {
        DownloadTask dlt = new DownloadTask(this,
                "generic.PreisstufenAuskunftProzess");
        dlt.execute(RouteSearchState.buildRouteParams(buildRequest), "inf",
                null);
    }

    @Override
    public BaseFragment reset() {
        return null;
    }

    @Override
    public String getTAG() {
        return "PSAOverview";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppLog.error(getTAG(), ((RouteEntry) RouteSearchState.getRoutes().get(position))
                .getDescription());
        // The position indexes the shared route list directly, which matches because the listed
        // rows were built from that list in the same order.
        RouteEntry entry = (RouteEntry) RouteSearchState.getRoutes().get(position);
        TicketSelection selection = new TicketSelection();
        // Replaces the shared selection before applying the route, so execute2 later reads this
        // new object from FragmentFactory.
        FragmentFactory.setSelection(selection);
        boolean shortcutPossible = selection.applyRouteSelection(
                entry.getRoute(),
                entry.getFromName(),
                entry.getToName(), 2);

        selectedEntry = entry;

        // With no shortcut, tariffs for the active KVP and start name load first, with this
        // fragment passed as the Callback; otherwise the next step is resolved at once.
        if (! shortcutPossible) {
            (new TariffLoader(getActivity(), this))
                    .load(activeKvp, entry.getFromName());
        }
        else
            execute2();
    }

    /**
     * @see View.OnClickListener#onClick(View)
     */
    public void onClick(View v) {
    }

    @Override
    public void onDataAvailable(String prozess) {
        if (prozess.compareTo("generic.PreisstufenAuskunftProzess") == 0) {
            String err = ProcessDataHandler.consumeErrorMessage();
            // A non-empty message shows a dialog and leaves the list as it was; an empty one
            // rebuilds the list.
            if (err.length() > 0) {
                ErrorDialogs.showErrorModelDialog(
                        new ErrorDialogModelBuilder()
                                .setContext(getActivity())
                                .setTitle(prozess)
                                .setMessage(err)
                                .setDetails(getString(R.string.err_keine_PSA_Ergebnisse))
                                .build());
            } else {
                AppLog.error(getTAG(), "PSA done!");
                resultItems = new ArrayList();

                for (RouteEntry entry : (Vector<RouteEntry>) RouteSearchState.getRoutes()) {
                    HashMap listItem = new HashMap();
                    // Concatenating with "" turns a null title into the text "null" rather than a
                    // null map value.
                    listItem.put("title", "" + entry.getTitle());
                    listItem.put("icon", R.drawable.ic_eintrag);

                    resultItems.add(listItem);
                }

                showResults();
            }
        }
    }

    private void showResults() {
        resultList = (ListView) findViewById(R.id.lv_vba_result);
        resultList.setOnItemClickListener(this);

        // The key array lines up with the view ids, so "title" fills text1 and "icon" fills
        // imageView1.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), resultItems,
                R.layout.htd_psa_eintrag_mit_icon, new String[] { "title",
                "icon" }, new int[] { R.id.text1, R.id.imageView1 });

        resultList.setAdapter(adapter);
        // Relabels the header from the shared selection's first filter value, replacing the title
        // set in onResume.
        updateHeader(KvpConfig2.getInstance(getActivity()).getLabel(
                GlobalSettings.log2Ceil(FragmentFactory.getSelection().filterValues[0]),
                1));
    }

    private SelectionOption buildRequest() {
        int depth = KvpConfig2.getInstance(getActivity()).getItem(0, 0).quantity;
        // Rereads the preference so the request uses the current value, -1 if none is stored.
        activeKvp = GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1);

        SelectionOption opt = new SelectionOption();

        opt.setRows(activeKvp);
        opt.setDepth(depth);
        // searchCriteria must be set by now, from the constructor or restored arguments, or this
        // throws NullPointerException.
        opt.setType(searchCriteria.getSearchType());
        opt.setMinValue(4);
        opt.setMaxValue(4);
        opt.setId(startStation);
        opt.setHint(destination);
        opt.setHeight(2);

        return opt;
    }

    @Override
    public void execute2() {
        TicketSelection selection = FragmentFactory.getSelection();
        // Applies the tapped route again to the shared selection; selectedEntry is always set by
        // onItemClick before either branch.
        selection.applyRouteSelection(selectedEntry.getRoute(), selectedEntry.getFromName(), selectedEntry.getToName(), 2);

        int[] nextParams;
        List<ScreenListItem> matchingTariffs = selection.getMatchingTariffs();

        // Exactly one matching tariff supplies its own step order; zero or several fall back to a
        // fixed order.
        if (matchingTariffs.size() == 1) {
            FragmentFactory.getSelection().setSelectedIds(matchingTariffs.get(0).getNextParams());
            AppLog.error(getTAG(), "genau 1 treffer -> wurde gewählt");
        } else {
            AppLog.error(getTAG(), "kein treffer -> standart");
            // With fromMode 0 the texts at indexes 7 and 8 are cleared and step 9 is included,
            // giving ten steps; any other mode uses the nine steps without 9.
            if (selection.fromMode == 0) {
                selection.valueTexts[7] = "";
                selection.valueTexts[8] = "";
                nextParams = new int[] { 1, 7, 8, 9, 2, 11, 3, 4, 5, 6 };
            } else {
                nextParams = new int[] { 1, 7, 8, 2, 11, 3, 4, 5, 6 };
            }
            FragmentFactory.getSelection().setSelectedIds(nextParams);
        }

        Bundle bundle = new Bundle();
        bundle.putIntArray("nextParams", FragmentFactory.getSelection().getSelectedIds());
        bundle.putString("currTicket", FragmentFactory.getSelection().serialize());
        // Resolves the next screen from the chosen step ids and the serialized selection, with
        // null as the second argument.
        BaseFragment nextScreen = ParamStepResolver.resolveNextStep(bundle, null);

        // The time selection step is replaced by the product selection
        if (nextScreen instanceof TimeSelectionFragment) {
            // Keeps the resolved arguments, so the product screen gets the same nextParams and
            // currTicket.
            Bundle args = nextScreen.getArguments();
            nextScreen = new ProductSelectionFragment();
            nextScreen.setArguments(args);
        }

        switch2Next(nextScreen);
    }
}
