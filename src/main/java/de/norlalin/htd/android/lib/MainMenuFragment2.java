/*
 * Menu whose entries depend on a function bit mask from KvpConfig2, visibility flags from
 * AppMetaConfig, the ipsi check and whether documents are stored for the active KVP id.
 * onCreateView only binds the list view. onActivityCreated starts a download request when no
 * documents are stored for that id and builds the menu right away. onDataAvailable rebuilds the
 * menu when the request returns without an error message. A click matches the row's title against
 * the menu strings and opens the matching fragment.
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import de.norlalin.htd.android.lib.config.AppMetaConfig;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.hsm.HsmStationFragment;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.network.data.RequestData;
import de.norlalin.htd.android.lib.psa.PsaParamsFragment;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

public class MainMenuFragment2 extends BaseFragment implements AdapterView.OnItemClickListener, DataListener {
    /**
     * One HashMap per row with "icon" and "title"; buildMenuItems replaces the list on every call,
     * and onItemClick reads it by position, so it must stay in step with the adapter's rows.
     */
    private ArrayList menuItems = new ArrayList();
    private ListView listView;

    @Override
    public BaseFragment reset() {
        menuItems = new ArrayList();
        return this;
    }


    @Override
    protected String getTAG() {
        return "AuskunftMain";
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // -1 is used when no active KVP id is stored, and it is passed on unchanged to the
        // database query and the request payload.
        final int kvpId = GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1);

        DbHandler db = DbHandler.getInstance(getActivity());
        Vector vDocuments = db.getDocuments(kvpId);

        // Download-Request erstellen:
        RequestData rp = new RequestBuilder().withNetworkCallback(this)
                .withProcess("generic.DownloadProzess")
                .withPayload("<downloadFileList kvpId=\"" + kvpId + "\" fileType=\"*\"/>")
                .withIdlingResource(getIdlingHandler()).build();

        // nur ausführen, wenn KEINE Dokumente gespeichert sind
        if (vDocuments.size() == 0) NetworkTaskLauncher.launch(rp);

        // The menu is built at once, so it appears before any download finishes; the
        // menu_Linienplaene row stays absent until documents are stored.
        refreshMenu();
    }


    private void refreshMenu() {
        buildMenuItems();

        SimpleAdapter adapter =
                new SimpleAdapter(getActivity(), menuItems, R.layout.menu_row_text_only,
                        new String[]{"title"}, new int[]{R.id.txt_title});

        // listView is set in onCreateView, which runs before onActivityCreated, so the first
        // refresh finds it bound.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        updateHeader(getString(R.string.menu_Auskunft));
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_list, container, false);

        listView = (ListView) view.findViewById(R.id.main_listview);

        return view;
    }


    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        BaseFragment nextForm = null;
        String msg = "";

        // click auf "Verbindungsauskunft"-Button ?
        msg = ((HashMap) menuItems.get(position)).get("title").toString();
        if (msg.compareTo(getText(R.string.menu_VBA).toString()) == 0) {
            nextForm = RouteSearchState.getFormForId(10);
            msg = "";
        } else // oder "Preisauskunft"-Button ?
            if (msg.compareTo(getText(R.string.menu_PSA).toString()) == 0) {
                nextForm = new PsaParamsFragment();
                msg = "";
            } else // oder "Haltestellenmonitor"-Button ?
                if (msg.compareTo(getText(R.string.menu_HSM).toString()) == 0) {
                    nextForm = new HsmStationFragment();
                    msg = "";
                } else // oder "Störungsauskunft"-Button ?
                    if (msg.compareTo(getText(R.string.menu_Stoerungen).toString()) == 0) {
                        nextForm = new DisruptionListFragment();
                        msg = "";
                    } else // oder "Linienpläne"-Button ?
                        if (msg.compareTo(getText(R.string.menu_Linienplaene).toString()) == 0) {
                            nextForm = new PlanListFragment();
                            msg = "";
                        }

        // initialisieren der Daten und aufruf der Folge-Form
        if (nextForm != null) {
            switch2Next(nextForm);

        } else {
            // Each matched branch clears msg, so msg reaches this point only for an unmatched row,
            // and the toast then shows that row's own title.
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }


    private void buildMenuItems() {
        final boolean ipsi = de.norlalin.htd.ipsi.IpsiChecker.isIpsi(getActivity());

        menuItems = new ArrayList();
        Vector funcs = new Vector();

        // bit mask of the enabled programs
        int vFunctions = KvpConfig2.getInstance(getActivity()).getFunctions();

        final int kvpId = GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1);

        DbHandler db = DbHandler.getInstance(getActivity());
        Vector vDocuments = db.getDocuments(kvpId);

        // The bits 1, 2, 4 and 8 gate the first four entries, and each also needs its
        // AppMetaConfig flag. For example, a mask of 5 (binary 101) with all flags on and ipsi
        // false gives the menu_VBA and menu_HSM rows.
        if ((vFunctions & 1) == 1) {
            if (AppMetaConfig.getInstance(getContext()).isVbaVisible()) {
                funcs.add(new int[]{R.drawable.ic_verbindungen, R.string.menu_VBA});
            }
        }

        if ((vFunctions & 2) == 2) {
            if (AppMetaConfig.getInstance(getContext()).isPsaVisible()) {
                funcs.add(new int[]{R.drawable.ic_preisauskunft, R.string.menu_PSA});
            }
        }

        if ((vFunctions & 4) == 4) {
            if (AppMetaConfig.getInstance(getContext()).isHsmVisible() && !ipsi) {
                funcs.add(new int[]{R.drawable.ic_haltestelle, R.string.menu_HSM});
            }
        }

        if ((vFunctions & 8) == 8) {
            if (AppMetaConfig.getInstance(getContext()).isStmVisible() && !ipsi) {
                funcs.add(new int[]{R.drawable.ic_warnung, R.string.menu_Stoerungen});
            }
        }

        // This entry has no bit in the mask. It depends only on its flag, on ipsi being false and
        // on at least one stored document for the active id.
        if (AppMetaConfig.getInstance(getContext()).isLnpVisible() && !ipsi && vDocuments.size() > 0) {
            funcs.add(new int[]{R.drawable.ic_plan, R.string.menu_Linienplaene});
        }

        for (int nr = 0; nr < funcs.size(); nr++) {
            HashMap hm = new HashMap();
            // Each int pair holds a drawable id then a string id. The title is stored as resolved
            // text because onItemClick compares it with the menu strings.
            hm.put("icon", ((int[]) funcs.get(nr))[0]);
            hm.put("title", getText(((int[]) funcs.get(nr))[1]).toString());
            menuItems.add(hm);
        }
    }


    @Override
    public void onDataAvailable(String process) {

        // The message is consumed before the activity check, so it is cleared even when the
        // fragment is detached and nothing gets shown.
        String check = ProcessDataHandler.consumeErrorMessage();

        if (getActivity() == null) {
            return;
        }

        // A non-empty message opens an error dialog titled with the process name and skips the
        // menu rebuild.
        if (check.length() != 0) {
            ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder().setContext(getActivity())
                    .setTitle(process).setMessage(check).build());
            return;
        }

        // The menu is rebuilt so that buildMenuItems checks the stored documents again; a new
        // document count can add the menu_Linienplaene row.
        refreshMenu();
    }
}
