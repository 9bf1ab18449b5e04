/*
 * Screen that asks for price levels of the current selection and lets the user pick one of the
 * returned routes in a paged carousel with a matching spinner. When the activity is created it
 * builds a SelectionOption from KVP config and global selection data and starts a download;
 * onDataAvailable then either shows an error dialog that navigates back or copies the routes into
 * items and rebuilds the UI. Spinner labels and pager pages are filled in the same index order,
 * and two listener classes keep the two widgets on the same position. Confirming applies the
 * visible route, or first loads a tariff, parks the route in pendingItem and finishes the step in
 * execute2.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import de.norlalin.efm.client.common.xml.XmlElement2;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.adapter.FragmentTabAdapter;
import de.norlalin.htd.android.lib.ausk.RouteEntry;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.pageindicator.CirclePageIndicator;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamStepResolver;
import de.norlalin.htd.android.lib.pauswahl.obj.SelectionOption;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.Callback;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.TariffLoader;
import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.ArrayList;
import java.util.Vector;

public class SelectErmittelnCarouselFragment extends BaseFragment implements DataListener, Callback {

    /**
     * Package-private so the page and spinner listeners can move each other's widget.
     */
    ViewPager viewPager;
    Spinner spinner;
    /**
     * Starts true and is cleared permanently in buildPriceRequest once auto width is not used.
     */
    private boolean autoSelect = true;
    /**
     * -1 means not chosen yet; buildPriceRequest fills it on its first call and reuses it
     * afterwards.
     */
    private int selectedIndex = -1;
    /**
     * Route held between confirmSelection and execute2 while the tariff loads.
     */
    private RouteEntry pendingItem;
    /**
     * Null until the first successful download; its index order matches both spinner entries and
     * pager pages.
     */
    private ArrayList<RouteEntry> items;
    private int activeKvp;
    private CirclePageIndicator pageIndicator;
    private Button confirmButton;
    private TextView startText;
    private TextView detailsText;

    @Override
    public String getTAG() {
        return "SelectErmittelnCarousel";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        super.onCreateView(inflater, container,savedInstanceState);
        AppLog.debug(getTAG(), "onCreateView()");

        final View mainView = inflater.inflate(R.layout.frag_image_carousel, container, false);
        viewPager = (ViewPager) mainView.findViewById(R.id.pager);
        startText = (TextView) mainView.findViewById(R.id.start_text);
        detailsText = (TextView) mainView.findViewById(R.id.details_text);
        spinner = (Spinner) mainView.findViewById(R.id.pager_item_spinner);
        confirmButton = (Button) mainView.findViewById(R.id.btn_confirm);
        // Confirm button and spinner stay hidden until updateUi finds at least one route.
        confirmButton.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
        spinner.setOnItemSelectedListener(new SpinnerItemListener(this));
        pageIndicator = (CirclePageIndicator) mainView.findViewById(R.id.indicator);
        viewPager.addOnPageChangeListener(new PageChangeListener(this));
        return mainView;
    }

    


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read before buildPriceRequest, which puts this value into the request rows; -1 when the
        // preference is missing.
        activeKvp = GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1);

        requestPriceLevels(buildPriceRequest());
    }


    @Override
    public void onResume() {
        super.onResume();
        AppLog.verbose(getTAG(), "onResume");
        String currTicket = null;
        Bundle b = getArguments();
        if(b!=null){
            currTicket = b.getString("currTicket");
        }
        // Runs on every resume, so a passed ticket is parsed into the global selection before the
        // header is rebuilt.
        if(currTicket!=null){
            FragmentFactory.getSelection().parse(currTicket);
        }
        updateUi();
    }

    /**
     * Also runs from onResume before data arrives; with null or empty items both adapters are set
     * empty and the buttons stay hidden.
     */
    private void updateUi() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
            R.layout.simple_spinner_item_aligned);

        adapter.setDropDownViewResource(R.layout.simple_spinner_item_two_lines);

        ArrayList subitems = new ArrayList<>();
        if (items != null && !items.isEmpty()) {

            confirmButton.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.VISIBLE);            
            // From and to numbers come from the first route only; a missing "nr" child yields an
            // empty string.
            XmlElement2 cFrom = items.get(0).getRoute().getChildByName("ortHstVon");
            XmlElement2 cTo = items.get(0).getRoute().getChildByName("ortHstNach");
            String from = cFrom.getChildByName("nr")!=null? cFrom.getChildByName("nr").getChildByName("universalTyp").getText(0) : "" ;
            String to = cTo.getChildByName("nr")!=null? cTo.getChildByName("nr").getChildByName("universalTyp").getText(0) : "" ;
            // The joiner is a space, the notify_und text and a space; a label "A#B" becomes "A",
            // the joiner, "B", with every '#' replaced.
            StringBuilder sb = new StringBuilder();
            sb.append(" ");
            sb.append(getString(R.string.notify_und));
            sb.append(" ");
            for (RouteEntry e : items) {
                String entryLabel = e.getToName();
                if(entryLabel.contains("#")){
                    entryLabel = entryLabel.replace("#",sb.toString());
                }
                adapter.add(getString(R.string.lbl_Ueber) + " " + entryLabel);
                // Page items are added in the same loop as labels, so spinner position n and pager
                // page n refer to the same route.
                subitems.add(e.getPageItem());
            }
            startText.setText(getString(R.string.von_nach_format,from,to));
            detailsText.setText(R.string.select_region_hint);
            confirmButton.setOnClickListener(new ConfirmClickListener(this));
        }
        // New adapters are set on each call, replacing whatever the previous call showed.
        spinner.setAdapter(adapter);
        viewPager.setAdapter(new FragmentTabAdapter(getChildFragmentManager(), subitems));

        pageIndicator.setViewPager(viewPager);

        KvpConfig2 kvpConfig = KvpConfig2.getInstance(getActivity());

        updateHeader(kvpConfig.getLabel(GlobalSettings.log2Ceil(FragmentFactory.getSelection().filterValues[0]), 1));

    }

    @Override
    public void onDataAvailable(String label) {
        // Only the price-level process is handled; results under any other label are ignored.
        if (label.compareTo("generic.PreisstufenAuskunftProzess") == 0) {
            String error = ProcessDataHandler.consumeErrorMessage();

            // A non-empty error message marks failure; the dialog uses the process label as title
            // and goes back on its positive button.
            if (error.length() > 0) {

                ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                    .setContext(getActivity())
                    .setTitle(label)
                    .setMessage(error)
                    .setDetails(getString(R.string.err_keine_Ergebnisse))
                    .setListener(new BackPressDialogListener(this))
                    .build());
            } else {
                AppLog.error(getTAG(), "PSA done!");
                // A fresh list is built on each success, so repeated downloads replace rather than
                // append routes.
                items = new ArrayList<>();

                for (RouteEntry mRe : (Vector<RouteEntry>) RouteSearchState.getRoutes()) {
                    items.add(mRe);
                }
                updateUi();
            }

        }

    }

    private void requestPriceLevels(SelectionOption entry) {

            DownloadTask task = new DownloadTask(this, "generic.PreisstufenAuskunftProzess");
            // The task label must match the one checked in onDataAvailable, otherwise the result
            // is never handled.
            task.execute(new String[] { RouteSearchState.buildRouteParams(entry), "inf", null });
    }

    private SelectionOption buildPriceRequest() {
        KvpConfig2 kvpConfig = KvpConfig2.getInstance(getActivity());

        // t1 comes from index 0 and t2 from index 1, at the position stored for filterValues[1].
        int areaOfVality = 0;
            TicketProperties t1 = kvpConfig.getItem(areaOfVality, 0);
            TicketProperties t2 = kvpConfig.getItem(1, GlobalSettings.log2(FragmentFactory.getSelection().filterValues[1]));

        // The first item's quantity becomes the request depth.
        int quantitiy = t1.quantity;
        SelectionOption o = new SelectionOption();
        o.setRows(activeKvp);
        o.setDepth(quantitiy);
        if(selectedIndex==-1){
            selectedIndex= t2.needsFromTo2();
        }
        o.setType(selectedIndex);
        // Minimum and maximum are both fixed at 4, and height at 2.
        o.setMinValue(4);
        o.setMaxValue(4);
        o.setId(FragmentFactory.getSelection().valueTexts[7]);
        o.setLabel(FragmentFactory.getSelection().fromHst);
        o.setHint(FragmentFactory.getSelection().valueTexts[8]);
        o.setDescription(FragmentFactory.getSelection().toHst);
        o.setHeight(2);
        // Width is set only while flag 1 is set and autoSelect is still true; if log2 returns 2
        // the width is 3. Otherwise autoSelect is cleared and any later request sends -1.
        if (FragmentFactory.getSelection().setFlags[1]  && autoSelect) {
            o.setWidth(GlobalSettings.log2(FragmentFactory.getSelection().filterValues[1]) + 1);
        } else {
            autoSelect = false;
            o.setWidth(-1);
        }

        return o;
    }
    public void confirmSelection() {

        // The pager's current page indexes items directly; the confirm listener is attached only
        // when items is non-empty.
        RouteEntry entry = items.get(viewPager.getCurrentItem());
        // If applyRouteSelection returns false, the tariff is loaded first and the step is finished in
        // execute2().
        if (FragmentFactory.getSelection().applyRouteSelection(entry.getRoute(), entry.getFromName(), entry.getToName(), 2)) {
            switch2Next(ParamStepResolver.resolveNextStep(null,this));
        } else {
            // Kept so execute2 can apply the same route after the asynchronous tariff load.
            pendingItem = entry;

            // the tariff is loaded first; execute2() applies the route afterwards
            new TariffLoader(getActivity(), this).load(activeKvp, entry.getFromName());
        }
    }

    @Override
    public BaseFragment reset() {
        return null;
    }


    @Override
    public void execute2() {
        FragmentFactory.getSelection().applyRouteSelection(pendingItem.getRoute(), pendingItem.getFromName(), pendingItem.getToName(), 2);
        switch2Next(ParamStepResolver.resolveNextStep(null,this));
    }
}
