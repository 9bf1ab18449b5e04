/*
 * Handles the submit click on the PIN request screen. It builds a small XML registration payload
 * from the active KVP setting, the tariff space of the selected ticket and the entered mobile
 * number. It then launches the web.RequestPINProcess request with the fragment as callback, so the
 * reply arrives in the fragment's onDataAvailable.
 */
package de.norlalin.htd.android.lib.ui;

import android.text.TextUtils;
import android.view.View;

import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.List;

class RequestPinClickListener implements View.OnClickListener {

    final RequestPinFragment fragment;

    RequestPinClickListener(RequestPinFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        String xmlStr = "";

        // -1 is sent when no ACTIVE_KVP preference exists.
        int verbund = GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1);

        List<TicketProperties> tickets = KvpConfig2.getExistingInstance().getItems(0);

        String selectedTicket = FragmentFactory.getSelection().selection[0];

        // tariff space of the selected ticket, 0 if none matches
        int tariffSpace = 0;

        // Only the first ticket with a matching code counts; later duplicates are ignored.
        for (TicketProperties props : tickets) {
            if (props.code.equals(selectedTicket)) {
                tariffSpace = props.quantity;
                break;
            }
        }

        xmlStr += "<regData>";
        xmlStr += "<kvp>" + verbund + "</kvp>";
        xmlStr += "<tariffSpace>" + tariffSpace + "</tariffSpace>";
        // The number is HTML-encoded so characters such as < or & cannot break the XML.
        xmlStr += "<mob>" + TextUtils.htmlEncode(fragment.mobileInput.getText().toString()) + "</mob>";
        xmlStr += "</regData>";



        NetworkTaskLauncher.launch(new RequestBuilder()
                .withNetworkCallback(fragment)
                .withProcess("web.RequestPINProcess")
                .withPayload(xmlStr)
                .enableOffline()
                .withIdlingResource(fragment.getIdlingHandler())
                .build());

    }
}
