/*
 * Shows the value stored under "ASSIGNED_TOKEN" in the shared preferences and lets the user
 * replace it. onCreateView reads the stored value into the text view, falling back to a "none"
 * label. A button click starts GSTActivity for a result and opens an info dialog at the same time.
 * onActivityResult closes that dialog and logs the request and result codes. When the returned
 * intent carries extras, it stores the "PAN" extra under the same key and shows it.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.gst.GSTActivity;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.GlobalSettings;

public class AssignTokenFragment extends BaseFragment implements View.OnClickListener {
    private TextView tokenTV = null;
    private Button assignBtn = null;
    private String token;
    private Dialog dialog;

    @Override
    public BaseFragment reset() {
        return null;
    }

    @Override
    protected String getTAG() {
        return "AssignToken";
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.frag_assign_token, container, false);

        this.tokenTV = (TextView) view.findViewById(R.id.txt_assigned_token);

        assignBtn = (Button) view.findViewById(R.id.btn_Assign_Token);
        assignBtn.setOnClickListener(this);

        // retrieve assigned token from preferences
        final SharedPreferences prefs = GlobalSettings.getPrefs();
        // The "none" label string doubles as the fallback value, so it is what the view shows
        // until a token has been saved.
        token = prefs.getString(
                "ASSIGNED_TOKEN", getString(R.string.lbl_assigned_token_none)
        );
        tokenTV.setText(token);

        updateHeader(getString(R.string.title_assign_token));

        return view;
    }

    @Override
    public void onClick(View view) {
        Intent gstIntent = new Intent(getActivity(), GSTActivity.class);
        // Request code 1 comes back in onActivityResult, which only logs it, so any result
        // delivered to this fragment is handled the same way.
        startActivityForResult(gstIntent, 1);
        // The dialog is opened after the activity is started and kept in the field so that
        // onActivityResult can close it when the result arrives.
        dialog = InfoDialogs.showTokenAssignment(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The null check covers a result that arrives when onClick never ran on this instance, for
        // example after the fragment was recreated.
        if (dialog != null && dialog.isShowing()) dialog.cancel();
        AppLog.verbose(getTAG(), "requestCode: " + requestCode);
        AppLog.verbose(getTAG(), "resultCode: " + resultCode);

        if (data != null) {
            Bundle b = data.getExtras();
            if (b != null) {
                String pan = b.getString("PAN");
                String tsi = b.getString("TSI");
                String txnReceipt = b.getString("TxnReceipt");

                // the card number itself is not written to the log
                AppLog.verbose(getTAG(), "PAN received: " + (pan != null));
                AppLog.verbose(getTAG(), "TSI: " + tsi);
                AppLog.verbose(getTAG(), "TxnReceipt: " + txnReceipt);

                final SharedPreferences prefs = GlobalSettings.getPrefs();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ASSIGNED_TOKEN", pan);
                // commit writes synchronously, so the new token is stored before the text view is
                // updated and before a later read.
                editor.commit();

                tokenTV.setText(pan);
            }
        }
    }
}
