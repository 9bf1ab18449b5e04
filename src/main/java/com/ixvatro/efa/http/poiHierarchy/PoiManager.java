/*
 * Stores a POI hierarchy as JSON in an app preference and merges a newly received hierarchy with
 * the stored one. Loading gives an empty PoiHierarchy when nothing is stored. Synchronizing copies
 * the stored enabled flags onto the new tree before saving it, so the user's selections survive a
 * refresh.
 */
package com.ixvatro.efa.http.poiHierarchy;

import android.content.Context;

import com.google.gson.Gson;
import com.ixvatro.efa.profile.ProfileManager;

public class PoiManager {
    public static final String MAIN_POI_HIERARCHY = "MAIN_POI_HIERARCHY";
    public static final String MAP_POI_PREF_KEY = "MAP_POI_PREF_KEY";
    private Context context;

    public PoiManager(Context context) {
        this.context = context;
    }

    public PoiHierarchy loadPoiHierarchies(){
        String savedPoisArrayJson = ProfileManager.getInstance().getAppPreference(MAP_POI_PREF_KEY, "");
        return  ("".equalsIgnoreCase(savedPoisArrayJson)) ? new PoiHierarchy() : new Gson().fromJson(savedPoisArrayJson, PoiHierarchy.class);
    }

    public void savePoiHierarchies(PoiHierarchy poi) {
        String json = new Gson().toJson(poi);
        ProfileManager.getInstance().setAppPreference(MAP_POI_PREF_KEY, json);
    }

    /**
     * Only the root flag and direct children are matched, by exact name. Each stored child copies
     * its flag to the first new child with that name, and new names keep their own flag. Example:
     * stored A disabled; new A and B enabled; result A disabled, B enabled.
     */
    public void synchronizePoiSelections(PoiHierarchy mainPoi) {
        PoiHierarchy old = loadPoiHierarchies();
        // A null or childless new hierarchy returns without saving, so the stored selections stay
        // as they are.
        if(mainPoi == null || mainPoi.getSubHierarchies() == null || mainPoi.getSubHierarchies().size() == 0) {
            return;
        }
        if(old != null && old.getSubHierarchies() != null && mainPoi.getSubHierarchies().size() != 0) {
            mainPoi.setEnabled(old.isEnabled());
            for(PoiHierarchy oldEntry : old.getSubHierarchies()){
                for(PoiHierarchy entry : mainPoi.getSubHierarchies()) {
                    if(entry.getName().equals(oldEntry.getName())) {
                        entry.setEnabled(oldEntry.isEnabled());
                        break;
                    }
                }
            }
        }
        savePoiHierarchies(mainPoi);
    }
}
