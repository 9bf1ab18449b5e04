/*
 * Subcategory whose on/off state comes from app preferences. The state is read once, when the
 * object is built.
 */
package com.ixvatro.MDVCyclePlanner.util;

import android.content.Context;

import com.ixvatro.efa.profile.ProfileManager;

/**
 * A trip category shown under another category (e.g. the vehicle sharing search under car) that
 * the user switches on or off in the settings. The choice is kept as app preference
 * "Categories." plus the tag; a category never switched off is active.
 */
public class TripSubcategoryMetaData extends TripCategoryMetaData {

    private boolean active;

    public TripSubcategoryMetaData(Context context, String tag) {
        super(context, tag);
        // parseBoolean gives true only for "true" in any letter case, so any other stored text
        // counts as off.
        active = Boolean.parseBoolean(ProfileManager.getInstance().getAppPreference("Categories." + tag, "true"));
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        // Changes only this object; nothing here writes the preference back.
        this.active = active;
    }
}
