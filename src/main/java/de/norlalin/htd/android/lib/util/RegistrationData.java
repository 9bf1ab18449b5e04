/*
 * Mutable holder for registration input, with public fields that toXml serializes into one regData
 * XML string. Text fields go through escapeXml. The billing XML is always appended, and the name,
 * birth date and payment address are added only for BEZ_LEV or BEZ_CREDITCARD billing.
 */
package de.norlalin.htd.android.lib.util;

import java.util.Calendar;
import java.util.Date;

public class RegistrationData
{
   public String mobile = "";

   public int kvp = 0;

   public int count = 0;

   public String kmType = "";

   public String kmNumber = "";

   public Date date = null;

   /**
    * billing.type must not be null, because toXml calls compareTo on it.
    */
   public PaymentMethod billing = new PaymentMethod();
   public Address paymentDetails = new Address();

   public String question = "";

   public String answer = "";

   public String salutation = "";

   public String lastName = "";
   public String firstName = "";

   public Date birthDate = null;

   public boolean info = false;

   public boolean acceptSepaMandate = false;

   public int mode = 0;

   public String toXml(boolean brief)
   {
      // One Calendar serves both the card validity and the birth date, and each setTime overwrites
      // the other.
      Calendar c = Calendar.getInstance();

      String cardValidity;
      // MNO billing sends a fixed validity timestamp and ignores date.
      if (  this.billing.type.compareTo("BEZ_MNO_BILLING") == 0) {
         cardValidity = "3014-07-31T14:30:16";
      } else {
         // When date is null, the validity is the current time from Calendar.getInstance.
         if (date != null) {
            c.setTime(date);
         }
         cardValidity = DateUtil.formatXmlDate(c);
      }

      // If a text field is set to null, escapeXml returns null and the concatenation writes the
      // word null. Flags appear as plain values, for example info false becomes
      // <info>false</info>.
      String result = "<regData>" + "<mode>" + mode + "</mode>" + "<kvp>" + kvp + "</kvp>" + "<mob>" + escapeXml(mobile) + "</mob>" + "<kmTyp>"
            + escapeXml(kmType) + "</kmTyp>" + "<kmNr>" + escapeXml(kmNumber) + "</kmNr>" + "<kmGueltigBis>"
            + cardValidity
            + "</kmGueltigBis>" + "<frage>" + escapeXml(question) + "</frage>" + "<antwort>" + escapeXml(answer) + "</antwort>"
            + "<email>" + escapeXml(email) + "</email>" + "<info>" + info + "</info>"
            + "<acceptSepaMandat>"+ acceptSepaMandate + "</acceptSepaMandat>"
            + billing.toXml(true);

      // Without a birth date, geburtsDatum is not sent.
      String birthDateXml = "";
      if (birthDate != null) {
         c.setTime(birthDate);
         birthDateXml = "<geburtsDatum>" + DateUtil.formatXmlDate(c) + "</geburtsDatum>";
      }

      // brief affects only paymentDetails. billing is always serialized with true.
      if (billing.type.compareTo("BEZ_LEV") == 0 || billing.type.compareTo("BEZ_CREDITCARD") == 0) {
         result += "<anrede>" + escapeXml(salutation) + "</anrede>" + "<name>" + escapeXml(lastName) + "</name><vorname>" + escapeXml(firstName) + "</vorname>"
               + birthDateXml;
         result += paymentDetails.toXml(brief);
      }

      return result + "</regData>";
   }

   /**
    * Replaces the five XML special characters, so "A&B <x>" becomes "A&amp;B &lt;x&gt;". All other
    * characters pass through unchanged.
    */
   private static String escapeXml(String value)
   {
      if (value == null)
      {
         return null;
      }
      StringBuilder sb = new StringBuilder(value.length());
      for (int i = 0; i < value.length(); i++)
      {
         char ch = value.charAt(i);
         switch (ch)
         {
         case '&': sb.append("&amp;"); break;
         case '<': sb.append("&lt;"); break;
         case '>': sb.append("&gt;"); break;
         case '"': sb.append("&quot;"); break;
         case '\'': sb.append("&apos;"); break;
         default: sb.append(ch);
         }
      }
      return sb.toString();
   }

   /**
    * Written between antwort and info in toXml.
    */
   public String email = "";

}
