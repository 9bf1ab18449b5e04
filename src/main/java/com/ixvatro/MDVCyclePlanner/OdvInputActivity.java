/*
 * Hosts an OdvSuggestView for picking an Odv, whose purpose comes from the type intent extra. The
 * activity listens to the view both for a selection and for the overlay closing. A selection is
 * recorded as the profile's last Odv and stored under the matching global key, and then the
 * activity finishes.
 */
package com.ixvatro.MDVCyclePlanner;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.ixvatro.MDVCyclePlanner.ui.OdvSuggestView;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.commands.OverlayActionListener;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

public class OdvInputActivity extends AppCompatActivity implements OverlayActionListener,OdvSuggestView.OdvSelectionListener {
    OdvSuggestView suggestView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_odv_input);
      Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar); // Attaching the layout to the toolbar object
      setSupportActionBar(toolbar);                   // Setting toolbar as the ActionBar with setSupportActionBar() call

        // Uses a drawable named actionbar_icon when the build has one, and the launcher icon
        // otherwise. The title line after the else runs in both cases.
        int icon = getResources().getIdentifier("actionbar_icon", "drawable", getPackageName());
        if (icon > 0)

           getSupportActionBar().setIcon(icon);
        else
          getSupportActionBar().setIcon(R.drawable.ic_launcher);
          getSupportActionBar().setTitle(" " + getString(R.string.toolbar_title));

        String type = getIntent().getStringExtra("type");
        suggestView = (OdvSuggestView)findViewById(R.id.odv_suggest_view);
        suggestView.setListener(this);
        suggestView.setOverlayListener(this);
        suggestView.setPurpose(type);

    }



    @Override
    protected void onResume() {
        super.onResume();
        // Notifies the suggest view each time the activity returns to the foreground.
        suggestView.onComingToFront();
    }


    @Override
    public void onCloseOverlay(OverlayView source) {
        this.finish();
    }

    @Override
    public void onCommandTriggered(OverlayView source, Command cmd) {

    }

    @Override
    public void onOverlayStateChanged(OverlayView source) {

    }

    @Override
    public void onOdvSelected(String purpose, Odv odv) {
        ProfileManager.getInstance().updateLastOdv(odv);
        // The purposes origin, destination and via map to the global keys Origin, Destination and
        // Via. Any other purpose only updates the last Odv before finishing.
        if (purpose.equals("origin"))
            GlobalDataManager.getInstance().saveGlobalValue("Origin",odv);
        if (purpose.equals("destination"))
            GlobalDataManager.getInstance().saveGlobalValue("Destination",odv);
        if (purpose.equals("via"))
            GlobalDataManager.getInstance().saveGlobalValue("Via",odv);

        this.finish();
    }
}
