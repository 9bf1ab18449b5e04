/*
 * Immutable terms-of-use record built by fromJson from the keys typ, url and text. If any key is
 * missing or has the wrong type, the whole record falls back to type 1, a fixed portal URL and a
 * fixed German prompt, so fromJson never returns null.
 */
package de.norlalin.htd.android.lib.util;

import org.json.JSONException;
import org.json.JSONObject;

public class TermsInfo
{
   private final int type;
   private final String url;
   private final String text;



   public static TermsInfo fromJson(final JSONObject jsonObject)
   {
      TermsInfo termsInfo = null;
      try
      {
         // org.json coerces numeric strings, so "2" for typ is read as 2.
         final int type = jsonObject.getInt("typ");
         final String url = jsonObject.getString("url");
         final String text = jsonObject.getString("text");
         termsInfo = new TermsInfo(type, url, text);
      } catch (JSONException e)
      {
         e.printStackTrace();
         String url = "https://www.fahrschein-portal.example".replace("https", "http") + "/";
         termsInfo = new TermsInfo(1
                 , url
                 , "Bitte akzeptieren Sie für die Nutzung des Fahrschein-Kaufes die AGB und Datenschutzbestimmungen.");
      }
      return termsInfo;
   }

   private TermsInfo(final int type, final String url, final String text)
   {
      this.type = type;
      this.url = url;
      this.text = text;
   }

   public int getType()
   {
      return this.type;
   }

   public String getUrl()
   {
      return this.url;
   }

   public String getText()
   {
      return this.text;
   }
}
