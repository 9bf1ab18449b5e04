/*
 * Manages a subscription through one activation button, setting the header title on every resume.
 * On resume it can also turn the user back when the organisation's features have subscriptions
 * switched off. A click reads the stored token and moves on through switch2Next.
 */
package de.norlalin.htd.android.lib.abo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.api.SubscriptionUrls;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

/**
 * Subscription screen: with the argument "check_abo_feature" it first checks that the
 * organisation offers subscriptions; the activation opens AboRegisterFragment with the logged-in
 * user's token and the subscription service's url.
 */
public class AboFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_abo, container, false);
        view.findViewById(R.id.btn_activate_abo).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader(getString(R.string.title_abo_management));
        Bundle args = getArguments();
        // The check repeats on every resume while the argument is true, so the dialog can appear
        // again after returning here; without arguments or with the flag false no check is made.
        if (args != null && args.getBoolean("check_abo_feature", false)
                && !ProcessDataHandler.getOrganisationFeatures().areSubscriptionsEnabled()) {
            ErrorDialogs.showAboDisabledDialog(getActivity(), new DefaultDialogListener() {
                @Override
                public void onPositiveClick() {
                    // Confirming acts like the back key through the registered back handler; when
                    // none is registered, nothing further happens and the screen stays.
                    SystemListener backListener = getBackButtonHandler();
                    if (backListener != null) {
                        backListener.onBackPressed();
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // The token is the user's activation code from the login (DB config "uid").
        String token = DbHandler.getInstance(getActivity()).getConfigItem("uid");
        // Both the token and the url are read at click time, so changes since the screen opened
        // are picked up.
        switch2Next(AboRegisterFragment.newInstance(token, SubscriptionUrls.getAboTokenUrl()));
    }

    @Override
    protected String getTAG() {
        return "Abo";
    }

    /**
     * Returns the same instance, so a reset keeps this fragment and its state.
     */
    @Override
    public BaseFragment reset() {
        return this;
    }
}
