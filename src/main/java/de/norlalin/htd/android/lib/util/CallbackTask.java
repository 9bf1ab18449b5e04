package de.norlalin.htd.android.lib.util;

import android.os.AsyncTask;

/**
 * AsyncTask that notifies a {@link TaskListener} when the background work is finished.
 *
 */
public class CallbackTask extends AsyncTask<String, Integer, Void>
{

   private TaskListener listener = null;

   public CallbackTask(TaskListener listener)
   {
      this.listener = listener;
   }

   /**
    * Override to implement background activity
    * @see AsyncTask.doInBackground(Params...)
    * @param params Strings to be supplied to program
    * @return always null
    */
   protected Void doWork(final String... params)
   {
      return null;
   }

   protected void onProgress(final Integer... values)
   {

   }

   @Override
   protected Void doInBackground(final String... params)
   {
      return doWork(params);
   }

   @Override
   protected void onPostExecute(Void result)
   {
      onTaskComplete(result);
   }

   @Override
   protected void onProgressUpdate(final Integer... values)
   {
      onProgress(values);
   }

   /**
    * Notifies the listener after the background work
    */
   protected void onTaskComplete(Void response)
   {
      if (this.listener != null)
      {
         this.listener.onFinished();
      }
   }

}
