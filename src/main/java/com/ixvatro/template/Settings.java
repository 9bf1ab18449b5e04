/*
 * Creates an empty preference screen, installs it, then lets every backend from TicketingManager
 * add its own category. With no backends the screen stays empty. The deprecated PreferenceActivity
 * calls are the reason for the suppressed warning.
 */
package com.ixvatro.template;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.handyticketdelib.HandyTicketDELib;

/**
 * The ticketing settings: one category per configured backend.
 */
public class Settings extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(screen);
        for (HandyTicketDELib backend : TicketingManager.getInstance().getBackends()) {
            backend.getUI().generatePreferenceCatgory(this, screen);
        }
    }
}
