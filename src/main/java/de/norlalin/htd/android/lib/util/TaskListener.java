package de.norlalin.htd.android.lib.util;

/**
 * Callback for CallbackTask completion.
 */
public interface TaskListener
{
   /**
    * Called when background task is completed.
    */
   public void onFinished();
}
