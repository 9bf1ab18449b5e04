/*
 * Assembles the sharing providers offered for trips and for GPX tracks. Each provider is loaded by
 * class name through reflection, created with its no-argument constructor and given the manager's
 * context before it is added. Trip sharing always starts with the email provider. SMS and WhatsApp
 * are added only when the app configuration flag is set, and WhatsApp also requires that its
 * package be reported as installed.
 */
package com.ixvatro.MDVCyclePlanner.sharing.cycle;

import android.content.Context;

import com.ixvatro.MDVCyclePlanner.sharing.gpx.ShareableGpxProvider;
import com.ixvatro.common.sharing.SharingManager;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.sharing.trips.ShareableTripProvider;

import java.util.ArrayList;

public class CyclePlannerSharingManager extends SharingManager {

    public CyclePlannerSharingManager(Context context) {
        super(context);
    }

    @Override
    public ArrayList<ShareableTripProvider> getSharableTripProviders() {
        ArrayList<ShareableTripProvider> list = new ArrayList<ShareableTripProvider>();
        // One try covers every load, so a failure at any step stops later providers from being
        // added and returns only those added before it.
        try {
            Class<?> classfile;

            // Email is always available
            classfile = Class.forName("com.ixvatro.MDVCyclePlanner.sharing.cycle.CycleEmailProvider");
            ShareableTripProvider etp = (ShareableTripProvider) classfile.newInstance();
            etp.setContext(context);
            list.add(etp);

            if(AppConfig.getInstance().CyclePlanner_MultipleShareProviders) {
                // SMS
                classfile = Class.forName("com.ixvatro.MDVCyclePlanner.sharing.cycle.CycleSMSProvider");
                ShareableTripProvider stp = (ShareableTripProvider) classfile.newInstance();
                stp.setContext(context);
                list.add(stp);
                // WhatsApp
                if(appInstalledOrNot("com.whatsapp",context)) {
                    classfile = Class.forName("com.ixvatro.MDVCyclePlanner.sharing.cycle.CycleWhatsAppProvider");
                    ShareableTripProvider wtp = (ShareableTripProvider) classfile.newInstance();
                    wtp.setContext(context);
                    list.add(wtp);
                }
            }
        }     catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * GPX sharing offers only the default provider; if loading it fails, an empty list is
     * returned.
     */
    public ArrayList<ShareableGpxProvider> getSharableGPXTrackProviders() {

        ArrayList<ShareableGpxProvider> list = new ArrayList<ShareableGpxProvider>();
        try {
            // Email is always available
            Class<?> classfile = Class.forName("com.ixvatro.MDVCyclePlanner.sharing.gpx.GpxDefaultProvider");
            ShareableGpxProvider etp = (ShareableGpxProvider) classfile.newInstance();
            etp.setContext(context);
            list.add(etp);
        }     catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

}
