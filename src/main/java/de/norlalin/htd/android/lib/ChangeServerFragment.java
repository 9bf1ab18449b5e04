/*
 * Screen for choosing the server URL. It shows the current data portal URL and the list returned
 * by ServerUrls. Tapping a row saves that row's text as the base URL. The add button passes the
 * input field's text to ServerUrls.saveServerUrls. Both actions then refresh the label and the
 * list. A switch set up in onViewCreated writes the request-encoding setting to GlobalSettings
 * through EncodingToggleListener.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.util.GlobalSettings;

public class ChangeServerFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView currentServerText;
    private EditText serverInput;
    private Button addServerButton;
    private ListView serverList;
    private SwitchCompat encodingSwitch;

    @Override
    public BaseFragment reset() {
        return null;
    }

    @Override
    protected String getTAG() {
        return "ChangeServer";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.change_server_frag, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The switch is set from the stored setting before its listener is attached, so this
        // setChecked call does not write the setting back.
        encodingSwitch = view.findViewById(R.id.turn_off_requests_encoding);
        encodingSwitch.setChecked(GlobalSettings.isTurnOffRequestsEncoding());
        encodingSwitch.setOnCheckedChangeListener(new EncodingToggleListener(this));
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs after onViewCreated, and the views are looked up again and the list rebuilt
        // each time the fragment starts.
        currentServerText = (TextView) findViewById(R.id.current_server);
        serverInput = (EditText) findViewById(R.id.server_input);
        addServerButton = (Button) findViewById(R.id.btn_add_server);
        addServerButton.setVisibility(View.VISIBLE);
        addServerButton.setOnClickListener(this);
        serverList = (ListView) findViewById(R.id.server_list);
        refreshServers();
    }

    private void refreshServers() {
        // A new adapter is built on every call from ServerUrls.getServerUrls, so both views show
        // whatever ServerUrls currently returns.
        currentServerText.setText(ServerUrls.getDataPortalUrl());
        final List<String> serverUrls = ServerUrls.getServerUrls();
        final ArrayAdapter<String> servers
                = new ArrayAdapter<>(getActivity(), R.layout.change_server_row, serverUrls);
        serverList.setAdapter(servers);
        serverList.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == addServerButton) {
            // The typed text goes in as a one-element array; refreshing right after makes the list
            // reflect what ServerUrls now holds.
            ServerUrls.saveServerUrls(new String[]{serverInput.getText().toString()});
            refreshServers();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows from change_server_row are expected to be TextViews. The row's shown text, not its
        // position, is saved as the base URL, and clicks on other view types are ignored.
        if (view instanceof TextView) {
            ServerUrls.saveBaseUrl(((TextView)view).getText().toString());
            refreshServers();
        }
    }
}
