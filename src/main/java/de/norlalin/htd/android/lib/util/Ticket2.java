/*
 * Ticket entry that extends TicketDao, which supplies sortKey, id and optionItems. It is built
 * either from explicit values or from a KvpRecord. Ticket2 and TicketGroup compare with each
 * other, so a mixed list sorts case-insensitively by sort key or group name. A ticket whose id
 * matches the rank set through setRank is placed first. Options are stored as one "#"-separated
 * string.
 */
package de.norlalin.htd.android.lib.util;

import de.norlalin.htd.android.lib.client.dao.TicketDao;
import de.norlalin.htd.android.lib.dbobj.KvpRecord;

import java.io.Serializable;
import java.util.Vector;

public class Ticket2 extends TicketDao implements Serializable, Comparable
{
   private String name = "";
   /**
    * Only the KvpRecord constructor replaces this "0".
    */
   private String code = "0";
   private String info = "";
   private String optionList = "";
   private boolean enabled = false;
   private String description = "";
   private String extra = "";

   public String getCode()
   {
      return code;
   }

   /**
    * -1 pins no ticket unless some ticket has id -1.
    */
   private int rank = -1;

   private Ticket2()
   {
   }

   @SuppressWarnings({ "unchecked", "rawtypes" })
   public Ticket2(String sortKey, String name, int id, String info, String optionList, boolean enabled, String description)
   {
      this.sortKey = sortKey;
      this.name = name;
      this.id = id;
      this.info = info;
      // A null option string is stored as "".
      this.optionList = optionList != null ? optionList : "";
      this.enabled = enabled;
      this.description = description;

      // The KvpRecord constructor does not fill optionItems.
      optionItems = new Vector();
      if (StringUtils.isNotEmpty(this.optionList))
      {
         // "a#b#c" gives three options and "a#b#" gives two, because split drops trailing empties.
         // "#" yields an empty array and adds nothing.
         String[] s = this.optionList.split("#");
         // Annahme: immer Trennzeichen #, deshalp hier:
         if (s.length == 1)
         {
            optionItems.add(this.optionList);
         }
         else
         {
            for (int i = 0; i < s.length; i++)
            {
               optionItems.add(s[i]);
            }
         }
      }
   }

   public Ticket2(KvpRecord k)
   {
      sortKey = k.getSortKey();
      name = k.getName();
      id = k.getId();
      code = k.getCode();
      info = k.getInfo();
      optionList = k.getOptionList();
      description = k.getDescription();
      // Only the exact string "true" enables the ticket, so "TRUE" gives false.
      if (k != null && k.getEnabled() != null && k.getEnabled().equals("true")){
         enabled = true;
      }
      else{
         enabled = false;
      }
   }

   public String getName()
   {
      return name;
   }

   public boolean hasInfo()
   {
      // Throws if info is null.
      return getInfo().length() > 0;
   }

   public String getInfo()
   {
      return info;
   }

   @SuppressWarnings("unchecked")
   public Vector getOptions()
   {
      // Splits optionList on every call and does not read optionItems.
      return StringUtils.split(optionList, "#");
   }

   /**
    *
    * @return String of options
    */
   public String getOptionString()
   {
      // Replaces a null optionList, as can come from a KvpRecord, with "" for later calls.
      if (optionList == null)
      {
         optionList = "";
      }
      return this.optionList;
   }

   @Override
   /**
    * The ticket whose id equals the rank comes first, otherwise ordered by sort key
    */
   public int compareTo(Object another)
   {
      // Example with rank 7: a ticket with id 7 returns -1 against anything, and any other ticket
      // returns 1 against it. Without such a match, sort keys are compared, and against an object
      // of another type the comparison is with "".
      int result = 1;
      if (this.id == this.rank)
         return -1;
      else
      {
         String compKeyWith = "";
         if (another instanceof Ticket2)
         {
            compKeyWith = ((Ticket2) another).getSortKey();
            if(((Ticket2) another).getId() == this.rank)
               return 1;
         }
         else if (another instanceof TicketGroup)
         {
            compKeyWith = ((TicketGroup) another).getName();
         }
         // A null sortKey throws NullPointerException.
         result = this.sortKey.compareToIgnoreCase(compKeyWith);
      }
      return result;
   }

   public void setRank(int rank)
   {
      this.rank=rank;
   }

   /**
    * Returns "true" or "false".
    */
   public String getEnabledText(){
      return String.valueOf(this.enabled);
   }

   public String getDescription(){
      return this.description;
   }

   public TicketDao asDao(){ return this; }

   public String getExtra()
   {
      return extra;
   }


}
