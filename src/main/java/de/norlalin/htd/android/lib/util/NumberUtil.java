package de.norlalin.htd.android.lib.util;

import android.widget.EditText;

import java.text.DecimalFormat;

public class NumberUtil
{
   /**
    * Left-pads with zeros up to the given number of digits; longer numbers stay unchanged. For
    * negatives the zeros go before the minus sign: padNumber(-5, 3) gives "0-5".
    */
   public static String padNumber(int i, int digits)

   {
      String number = "" + i;
      while (number.length() < digits)
      {
         number = "0" + number;
      }
      return number;
   }

   /**
    * Example: " +49 170-123" becomes "0049 170-123", then "0 170-123", then "0170123". The replace
    * call affects every '+', not only the leading one.
    */
   public static String normalizePhoneNumber(String phoneNumber)
   {
      phoneNumber = StringUtils.trim(phoneNumber);
      // Führendes '+' durch '0 0'  ersetzen
      if (phoneNumber.startsWith("+"))
      {
         phoneNumber = phoneNumber.replace("+", "00");
      }

      // Führende '0 0 4 9' durch '0' ersetzen
      if (phoneNumber.startsWith("0049"))
      {
         phoneNumber = "0" + phoneNumber.substring(4, phoneNumber.length());
      }

      // Trennzeichen entfernen
      phoneNumber = stripSeparators(phoneNumber);

      return phoneNumber;
   }

   public static String stripSeparators(String str)
   {
      // \W also removes '+' and non-ASCII letters, keeping only [A-Za-z0-9_].
      return StringUtils.trim(str).replaceAll("\\W", "");
   }

   /**
    * Returns 0 on any parse failure. The result is rounded to the nearest cent, so "0.29" gives
    * 29. Parsing follows the default locale's decimal separator.
    */
   public static int parseAmountCents(String amount)
   {
      int result = 0;
      try
      {
         DecimalFormat fmt = new DecimalFormat("0.00");
         result = (int) Math.round(fmt.parse(amount).doubleValue() * 100);
      }
      catch (Exception e)
      {
         // Nix zu tun
      }
      return result;
   }

   /**
    * Führendes '+' wird durch '0 0' und führende '0 0 4 9' durch '0' ersetzt, alle Nicht-Wortzeichen werden entfernt.<br>
    * @param editText Eingabefeld
    */
   public static void unifyNumberInput(EditText editText)
   {
      final String input = editText.getText().toString();
      final String unified = normalizePhoneNumber(input);
      if(!input.equals(unified)){
         AppLog.debug("NumberUtil", "Login/number " + input + "has been unified to: " + unified);
      }
      editText.setText(unified);
   }
}
