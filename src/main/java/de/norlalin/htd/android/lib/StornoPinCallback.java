/*
 * Receives text from the fingerprint login dialog opened by the fragment's cancellation path and
 * stores it as the fragment's PIN. It then sends the storniereTicket request for the ticket id the
 * fragment remembered, with that PIN as session. The fragment is the network callback, so the
 * result reaches its onDataAvailable.
 */
package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.callback.StringCallback;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;

class StornoPinCallback implements StringCallback {

    final PurchasedTicketsFragment fragment;

    StornoPinCallback(final PurchasedTicketsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onText(final String str) {
        this.fragment.pin = str;
        NetworkTaskLauncher.launch(new RequestBuilder()
                .withNetworkCallback(this.fragment)
                .withProcess("web.ManageTicketsProzess")
                .withPayload("<ticket>" + this.fragment.selectedTicketId + "</ticket>")
                .withAction("storniereTicket")
                .withSession(this.fragment.pin)
                .withIdlingResource(this.fragment.getIdlingHandler())
                .build());
    }
}
