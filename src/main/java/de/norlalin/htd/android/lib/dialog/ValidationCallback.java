/*
 * Links the info dialogs' don't-show-again keys to GlobalSettings flags. validate reports whether
 * a key's flag is set, and onSelect sets it, ignoring null or empty keys.
 */
package de.norlalin.htd.android.lib.dialog;

import de.norlalin.htd.android.lib.callback.ValidatingCallback;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.StringUtils;

final class ValidationCallback implements ValidatingCallback {

    @Override
    public boolean validate(final String key) {
        return GlobalSettings.isFlagSet(key);
    }

    @Override
    public void onSelect(final String key) {
        if (!StringUtils.isNullOrEmpty(key)) {
            GlobalSettings.enableFlag(key);
        }
    }
}
