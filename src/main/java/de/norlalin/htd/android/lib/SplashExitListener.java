/*
 * Lets a dialog's positive button send the splash activity back to its caller; the other buttons
 * are left to DefaultDialogListener.
 */
package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

class SplashExitListener extends DefaultDialogListener
{
    /**
     * The splash activity.
     */
    final SplashActivity activity;

    SplashExitListener(SplashActivity setActivity)
    {
        activity = setActivity;
    }

    @Override
    public void onPositiveClick()
    {
        activity.returnToCaller();
    }
}
