/*
 * Reads one leg of a route from an XML node, writes it back out as XML, and maps its vehicle type
 * code to large and small icons. parseNode fills the type text, type code, line and direction
 * fields inherited from RouteLeg. A walking node sets code -1 and an "unbekannt" node sets code
 * -2. Otherwise the fields come from known child elements. toXml writes those same four child
 * names, so parseNode can read its output back. The icon getters and getTypePrefix choose their
 * result by switching on the type code.
 */
package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.client.dao.RouteLeg;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.XmlUtil;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TransportLeg extends RouteLeg {

   /**
    * toXml uses this element name for every leg that is not a walk. parseNode does not check the
    * element name, so any node other than "fussweg" or "unbekannt" is read through its children.
    */
   private static String TAG_NAME = "fahrzeug";

   public TransportLeg() {
      super();
   }

   public TransportLeg(final Node n) {
      super();

      parseNode(n);
   }

   public void parseNode(Node n) {
      int k = 0;
      int l=0;
      Node siblingNode;

      // The child list is read before the early returns, but only the vehicle branch uses it.
      NodeList list = n.getChildNodes();
      l = list.getLength();

      // schneller Ausstieg bei Fussweg
      if (n.getNodeName().compareTo("fussweg") == 0) {
         // The walking code -1 is what toXml and both icon getters check for.
         typeCode = -1;
         typeText = AppContext.getContext().getString(R.string.ausk_Fussweg);
         lineText = "";
         directionText = "";
         return;
      }

      // This branch sets only the type text and code, so the line and direction keep whatever
      // values they held before.
      if (n.getNodeName().compareTo("unbekannt") == 0) {
         typeText = AppContext.getContext().getString(R.string.msg_nicht_umsteigen);
         typeCode = -2;
         return;
      }

      // Child elements with other names are ignored. When a name repeats, the last one wins. A
      // field with no matching child keeps its previous value.
      for (k = 0; k < l; k++) {
         siblingNode = list.item(k);

         if (siblingNode.getNodeName().compareTo("fahrzeugtypTxt") == 0) {
            // An element with no text child gives "" instead of null.
            typeText = siblingNode.getChildNodes().item(0) == null ? "": siblingNode.getChildNodes().item(0).getNodeValue();
         } else if (siblingNode.getNodeName().compareTo("fahrzeugtypCode") == 0) {
            try {
               // A code that is not a number falls back to 0, which takes the default icon. An
               // empty element has no text child, so item(0) is null and the code also becomes 0.
               typeCode = siblingNode.getChildNodes().item(0) == null ? 0 : Integer.parseInt(siblingNode.getChildNodes().item(0).getNodeValue());
            } catch (NumberFormatException nfe) {
               typeCode = 0;
            }
         } else if (siblingNode.getNodeName().compareTo("linieText") == 0) {
            lineText = siblingNode.getChildNodes().item(0) == null ? "": siblingNode.getChildNodes().item(0).getNodeValue();
         } else if (siblingNode.getNodeName().compareTo("richtungText") == 0) {
            directionText = siblingNode.getChildNodes().item(0) == null ? "": siblingNode.getChildNodes().item(0).getNodeValue();
         }

      } // for(each XML-Child-SiblingNode)

      return;
   }

   public String getTypeText() {
      return typeText;
   }

   public int getTypeCode() {
      return typeCode;
   }

   public String getDirectionText() {
      return directionText;
   }

   public String getLineText() {
      return lineText;
   }

   /**
    * Maps typeCode to a large icon. Codes with no case of their own, 0 included, get fz_typ_00, or
    * fz_typ_10 when Counters.kvpId is 6013 or 6097.
    */
   public int getVehicleIconRes() {
      // This starting value is overwritten by every branch of the switch, including default.
      int ret=R.drawable.fz_typ_00;
      switch (typeCode) {
         case -1:
            ret=R.drawable.fz_typ_fussweg;
            break;
         case 1:
            ret=R.drawable.fz_typ_01;
            break;
         case 2:
            ret=R.drawable.fz_typ_02;
            break;
         case 3:
            ret=R.drawable.fz_typ_03;
            break;
         case 4:
            ret=R.drawable.fz_typ_04;
            break;
         case 10:
            ret=R.drawable.fz_typ_10;
            break;
         case 11:
            ret=R.drawable.fz_typ_11;
            break;
         case 19:
            ret=R.drawable.fz_typ_19;
            // Code 19 takes a separate icon when Counters.kvpId is 6108.
            if(Counters.kvpId == 6108) {
               ret=R.drawable.fz_typ_19_vbb;
            }
            break;
         case 50:
            ret=R.drawable.fz_typ_50;
            break;
         case 51:
            ret=R.drawable.fz_typ_51;
            break;
         case -2:
            ret=R.drawable.fz_typ_sitzenbleiben;
            break;
         default:
            ret=R.drawable.fz_typ_00;
            // The same three special cases of Counters.kvpId appear in getSmallVehicleIconRes, so
            // a change here needs the same change there.
            if(Counters.kvpId==6013||Counters.kvpId==6097) {
               ret=R.drawable.fz_typ_10;
            }
            break;
      }
      return ret;
   }

   public int getSmallVehicleIconRes() {
      // Uses the same case table as getVehicleIconRes but returns the small sfz_ resources.
      int ret=R.drawable.sfz_typ_00;
      switch (typeCode) {
         case -1:
            ret=R.drawable.sfz_typ_fussweg;
            break;
         case 1:
            ret=R.drawable.sfz_typ_01;
            break;
         case 2:
            ret=R.drawable.sfz_typ_02;
            break;
         case 3:
            ret=R.drawable.sfz_typ_03;
            break;
         case 4:
            ret=R.drawable.sfz_typ_04;
            break;
         case 10:
            ret=R.drawable.sfz_typ_10;
            break;
         case 11:
            ret=R.drawable.sfz_typ_11;
            break;
         case 19:
            ret=R.drawable.sfz_typ_19;
            // This is the same kvpId exception as in getVehicleIconRes for code 19.
            if(Counters.kvpId == 6108) {
               ret=R.drawable.sfz_typ_19_vbb;
            }
            break;
         case 50:
            ret=R.drawable.sfz_typ_50;
            break;
         case 51:
            ret=R.drawable.sfz_typ_51;
            break;
         case -2:
            ret=R.drawable.sfz_typ_sitzenbleiben;
            break;
         default:
            ret=R.drawable.sfz_typ_00;
            // Unlisted codes fall back to sfz_typ_10 for these two kvpId values, as in the
            // large-icon table.
            if(Counters.kvpId==6013||Counters.kvpId==6097) {
               ret=R.drawable.sfz_typ_10;
            }
            break;
      }
      return ret;
   }

   @Override
   public String toXml(boolean retainGeo) {
      // xml collects the child elements and stays empty for a walking leg.
      String xml = "", tag = "";

      // Falls die interne Transportartencodierung einen Fussweg anzeigt,
      // wird in HTD-XML ein leeres <fussweg /> generiert
      if (typeCode == -1) {
         tag = "fussweg";
      } else {
         // The children are written in a fixed order. parseNode looks them up by name, so their
         // order does not matter when they are read back.
         tag = TAG_NAME;
         xml += XmlUtil.element("fahrzeugtypTxt", typeText);
         xml += XmlUtil.element("linieText", lineText);
         xml += XmlUtil.element("richtungText", directionText);
         xml += XmlUtil.element("fahrzeugtypCode", typeCode + "");
      }

      // The type code is written as decimal text, so parseNode's Integer.parseInt reads back the
      // same number.
      return XmlUtil.element(tag, xml);
   }

   /**
    * Sets the sequence field inherited from RouteLeg.
    */
   public void setSequence(int seqno) {
      sequence = seqno;
   }

   public static String  getTypePrefix(int type) {
      // Codes 1, 2 and 4 give "Linie " and code 3 gives "S-Bahn ". Any other code gives "". The
      // trailing space lets the prefix go straight before a line text.
      String prfx="";
      switch(type) {
        case 3:
           prfx="S-Bahn ";
           break;
        case 1:
        case 2:
        case 4:
           prfx="Linie ";
           break;
        default:
          break;
      }
      return(prfx);
   }
}
