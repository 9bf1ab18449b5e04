/*
 * Connects a two-button dialog to the config fragment: the positive button makes the fragment save
 * its settings, and the negative one only logs the exit under the fragment's tag.
 */
package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.util.AppLog;

class AppConfigLeaveListener extends DefaultDialogListener
{
    /**
     * The appconfig fragment.
     */
    final AppConfigFragment owner;

    AppConfigLeaveListener(AppConfigFragment setOwner)
    {
        owner = setOwner;
    }

    @Override
    public void onPositiveClick()
    {
        owner.saveSettings();
    }

    @Override
    public void onNegativeClick()
    {
        AppLog.info(owner.getTAG(), "Leave AppConfig");
    }
}
