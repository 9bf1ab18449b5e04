/*
 * Shows a please-wait screen while a background process runs, and reacts when that process reports
 * its data. A pending error message takes priority: it is shown in a dialog and the user is sent
 * to the main menu. Otherwise the process name picks the step. The two inquiry processes move on
 * to the next route search form. The GIS process builds the matching topseller map, stores it in
 * the connector and finishes the activity with the connector as its result. Any other name leaves
 * the screen unchanged.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Item;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.GisObject;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.HashMap;
import java.util.List;

public class WaitingFragment extends BaseFragment implements DataListener {
    /**
     * Set only by the one-argument constructor. The GIS branch writes the topsellers into it and
     * returns it to the calling activity.
     */
    private ExternalConnector connector = null;

    /** For the framework, which recreates the fragment with this constructor. */
    public WaitingFragment() {
    }

    public WaitingFragment(ExternalConnector connector) {
        this.connector = connector;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.frag_waiting, container, false);

        TextView waitingText = view.findViewById(R.id.htd_frag_waiting_text);
        waitingText.setText(getString(R.string.msg_BitteWarten));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDataAvailable(String processName) {
        AppLog.debug(getTAG(), "onDataAvailable");

        // Checked before the process name, so an error reported for any process takes the menu
        // path and skips every branch below.
        String errMsg = ProcessDataHandler.consumeErrorMessage();
        if (StringUtils.isNotEmpty(errMsg)) {
            ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                .setContext(getActivity())
                .setTitle(processName)
                .setMessage(errMsg)
                .setDetails(getString(R.string.msg_FehlerVerarb))
                .build());
            // A detached fragment has no activity, so navigation is skipped in that case.
            if (getActivity() != null) {
                final MainMenuFragment menuFragment = new MainMenuFragment();
                switch2Next(menuFragment, true);
            }
        } else if (processName.compareTo("ext.AuskunftsAnfrageProzess") == 0) {
            final BaseFragment nextFragment = RouteSearchState.createNextForm(true);
            if (getActivity() != null) {
                switch2Next(nextFragment, true);
            }
        } else if (processName.compareTo("generic.AuskunftProzess") == 0) {
            final BaseFragment nextFragment = RouteSearchState.createNextForm(true);
            if (getActivity() != null) {
                switch2Next(nextFragment, true);
            }
        } else if (processName.compareTo("generic.GisServiceProcess") == 0) {
            // close activity after externals have been updated
            if (getActivity() != null) {
                final List<GisObject> areas = ProcessDataHandler.getAreas();
                final KvpConfig2 config = FragmentFactory.getPreferenceHelper(getActivity());
                final HashMap topsellerIndexMap = new HashMap<>();
                for (Screen2Item item : (List<Screen2Item>) config.getTopsellers()) {
                    // Every topseller is tested against every area. Because - and << bind tighter
                    // than ==, area 3 requires a slot value of 1 << 2 = 4, and quality 1 requires
                    // 1.
                    for (GisObject area : areas) {
                        // filter slot 1 holds the area bit, slot 5 the quality bit
                        if ((item.getFilter()[1] == 1 << (area.getArea() - 1))
                            && (item.getFilter()[5] == 1 << (area
                            .getQual() - 1))) {
                            AppLog.debug(getTAG(), "addTopseller: " + item.getLabel());
                            // Keys are the item code plus one, so code 0 is stored under 1. An
                            // item that matches several areas is put again under the same key with
                            // the same label.
                            topsellerIndexMap.put(item.getCode() + 1, item.getLabel());
                        }
                    }
                }
                connector.setTopsellers(topsellerIndexMap);

                // Return to main app
                AppLog.verbose(getTAG(), "finishForResult!");
                final Intent returnIntent = new Intent();
                // The connector goes back in the result intent under "EXTERNAL_CONNECTOR", where
                // the caller reads it after RESULT_OK.
                returnIntent.putExtra("EXTERNAL_CONNECTOR", connector);
                getActivity().setResult(Activity.RESULT_OK, returnIntent);
                getActivity().finish();
            }
        }
    }

    @Override
    public BaseFragment reset() {
        return null;
    }

    @Override
    protected String getTAG() {
        return "WaitingFragment";
    }

}
