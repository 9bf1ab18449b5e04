/*
 * Backs one trip category's settings page. Subclasses build the page in getSettingsLayout, and
 * this class holds the context, the title resource and the category's SharedPreferences.
 * shelvePreferences takes a snapshot of every entry. restoreShelvedPreferences rewrites the store
 * from that snapshot, and clearShelvedPreferences drops it, so a caller can shelve before edits
 * and then either roll back or keep them. setCategoryPreferences must be called before shelving or
 * restoring, because both read categoryPrefs.
 */
package com.ixvatro.MDVCyclePlanner.util.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import java.util.Map;

public abstract class AbstractTripCategorySettings {
    private Context context;
    protected SharedPreferences categoryPrefs;
    private int categorySettingsTitleResId = 0;
    protected LinearLayout settingsLayout;
    /**
     * Snapshot taken by shelvePreferences; null means nothing is shelved, so restore and clear
     * then do nothing.
     */
    private Map<String, ?> shelvedPreferences = null;

    public AbstractTripCategorySettings(Context context, int categorySettingsTitleResId) {
        this.context = context;
        this.categorySettingsTitleResId = categorySettingsTitleResId;
    }

    /**
     * Builds the settings layout of this category.
     *
     * @return the inflated settings layout
     */
    public abstract LinearLayout getSettingsLayout();

    /**
     * Drops the snapshot only; the preferences keep whatever values were edited since shelving.
     */
    public void clearShelvedPreferences() {
        if (this.shelvedPreferences != null) {
            shelvedPreferences = null;
        }
    }

    public int getCategorySettingsTitleResId() {
        return categorySettingsTitleResId;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Rolls the category preferences back to the shelved snapshot; the snapshot is kept
     * afterwards, so it can be restored again until it is cleared.
     */
    public void restoreShelvedPreferences() {
        if (this.shelvedPreferences != null) {
            SharedPreferences.Editor editor = categoryPrefs.edit();
            // Clearing first removes keys that were added after shelving, so the store ends up
            // holding only what the snapshot held.
            editor.clear();
            for (Map.Entry<String, ?> entry : shelvedPreferences.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();

                // Only Boolean, Float, Integer, Long and String values are put back; an entry of
                // any other type is not written after the clear.
                if (v instanceof Boolean)
                    editor.putBoolean(key, ((Boolean) v).booleanValue());
                else if (v instanceof Float)
                    editor.putFloat(key, ((Float) v).floatValue());
                else if (v instanceof Integer)
                    editor.putInt(key, ((Integer) v).intValue());
                else if (v instanceof Long)
                    editor.putLong(key, ((Long) v).longValue());
                else if (v instanceof String)
                    editor.putString(key, ((String) v));
            }
            // commit writes synchronously, so the restored values are in place when this method
            // returns.
            editor.commit();
        }
    }

    public void setCategoryPreferences(SharedPreferences categoryPrefs) {
        this.categoryPrefs = categoryPrefs;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void shelvePreferences() {
        shelvedPreferences = categoryPrefs.getAll();
    }

}
