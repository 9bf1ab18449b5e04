/*
 * Reads a response node's children in the constructor and exposes the results through getters. It
 * looks for a mode element: mode 0 builds a KvpConfig from the whole node, while modes 10 and 11
 * rescan every child for err, procref, bezTyp and isControlQuestionAvailable. Any other mode, or
 * no mode element at all, leaves every field at its default.
 */
package de.norlalin.htd.android.lib.util;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResponseParser
{
   /**
    * Stays null unless mode was 0.
    */
   private KvpConfig result = null;
   private String error = "";
   private String procRef = "";
   private String bezType = "";
   private boolean controlQuestionAvailable = false;

   public ResponseParser (Node n) {
      Node child = null;
      NodeList childs = n.getChildNodes();
      for (int i=0; i < childs.getLength(); i++) {
         child = childs.item(i);
         String nodeName = child.getNodeName();

         if (nodeName.compareTo("mode") == 0) {
            // An empty or non-numeric mode throws. Empty err, procref or the control-question flag
            // keep their default values.
            int i2 = Integer.parseInt(child.getFirstChild().getNodeValue());
            switch (i2) {
               case 0:
                  result = new KvpConfig(n);
                  break;
               // The rescan starts from the first child, so err and the other elements are found
               // whether they come before or after mode. When an element repeats, the last one
               // wins.
               case 10:
               case 11:
                  for (int i3=0; i3 < childs.getLength(); i3++) {
                     child = childs.item(i3);
                     nodeName = child.getNodeName();
                     // The inner loop reuses child and nodeName, but the outer loop reassigns both
                     // at the start of each step.
                     if (nodeName.compareTo("err") == 0)
                        error = child.hasChildNodes() ? child.getFirstChild().getNodeValue() : error;
                     else if (nodeName.compareTo("procref") == 0)
                        procRef = child.hasChildNodes() ? child.getFirstChild().getNodeValue() : procRef;
                     else if (nodeName.compareTo("bezTyp") == 0) {
                        // An empty bezTyp leaves the empty default.
                        if (child.hasChildNodes())
                           bezType = child.getFirstChild().getNodeValue();
                     }
                     else if ("isControlQuestionAvailable".equals(nodeName))
                        controlQuestionAvailable = child.hasChildNodes() && Boolean.parseBoolean(child.getFirstChild().getNodeValue());
                  }
                  break;

            }
         }
      }
   }
   public KvpConfig getResult()
   {
      return result;
   }
   public String getError()
   {
      return error;
   }
   public String getProcRef()
   {
      return procRef;
   }
   public String getBezType()
   {
      return bezType;
   }
   /**
    * Set only when the element text parses to true, ignoring case. Any other text gives false.
    */
   public boolean isControlQuestionAvailable()
   {
      return controlQuestionAvailable;
   }

}
