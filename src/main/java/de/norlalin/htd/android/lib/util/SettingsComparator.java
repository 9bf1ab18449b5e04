package de.norlalin.htd.android.lib.util;

import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethod;

import java.util.Comparator;

/**
 * Sorts payment methods by ascending priority, then by display account ignoring case.
 */
public class SettingsComparator implements Comparator
{

   @Override
   public int compare(Object o1, Object o2)
   {
      return compareSettings((PaymentMethod) o1, (PaymentMethod) o2);
   }

   public int compareSettings(PaymentMethod paymentMethod1, PaymentMethod paymentMethod2)
   {
      // Prioritäten ungleich, dann die Variable vergleichen
      if (paymentMethod1.getPriority() != paymentMethod2.getPriority())
      {
         return Integer.compare(paymentMethod1.getPriority(),paymentMethod2.getPriority());
      }
      else
      {  // gleiche Priorität, dann die Strings vergleichen (variable allein nicht ausreichend, da zwei Konten auf den
         // ersten Blick gleich sein können)
         return paymentMethod1.getDisplayAccount().compareToIgnoreCase(paymentMethod2.getDisplayAccount());
      }
   }
}
