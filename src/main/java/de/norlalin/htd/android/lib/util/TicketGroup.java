/*
 * Named, mutable group of Ticket2 entries that sorts together with tickets. It compares its name
 * case-insensitively with a ticket's sort key or another group's name, and places itself after the
 * ticket whose id matches its rank.
 */
package de.norlalin.htd.android.lib.util;

import java.io.Serializable;
import java.util.Vector;

public class TicketGroup implements Serializable, Comparable
{
   private String name = "";
   /**
    * -1 pins no ticket unless some ticket has id -1.
    */
   private int rank = -1;
   private Vector<Ticket2> tickets = new Vector<>();

   public TicketGroup()
   {
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public String getName()
   {
      return name;
   }

   public void addTicket(Ticket2 t)
   {
      tickets.add(t);
   }

   public Vector<Ticket2> getTickets()
   {
      // Returns the live Vector, so changes made by the caller alter this group.
      return tickets;
   }

   @Override
   /**
    * A ticket whose id equals the rank comes first, otherwise ordered by name
    */
   public int compareTo(Object another)
   {
      String compKeyWith = "";
      if (another instanceof Ticket2)
      {
         if (((Ticket2) another).getId() == this.rank)
            return 1;
         compKeyWith = ((Ticket2) another).getSortKey();
      }
      else if (another instanceof TicketGroup)
      {
         compKeyWith = ((TicketGroup) another).getName();
      }
      // Against any other type, the comparison is with "".
      return this.name.compareToIgnoreCase(compKeyWith);
   }

   public void setRank(int rank)
   {
      this.rank = rank;
   }
}
