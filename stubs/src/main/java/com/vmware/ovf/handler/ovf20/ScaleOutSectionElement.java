// Stand-in for the OVF library's com.vmware.ovf.handler.ovf20.ScaleOutSectionElement (written from this project's calls).
package com.vmware.ovf.handler.ovf20;

import java.util.LinkedHashMap;
import java.util.Map;

import com.vmware.ovf.impl.XNode;
import com.vmware.ovf.ost.Element;
import com.vmware.ovf.ost.MsgElement;
import com.vmware.ovf.ost.SectionElement;

public class ScaleOutSectionElement extends SectionElement {
   private static final long serialVersionUID = 1L;

   public ScaleOutSectionElement(XNode node) {
      super(node);
   }

   public String getOvfId() {
      return node.attr("id");
   }

   public MsgElement getDescription() {
      XNode d = node.child("Description");
      return d == null ? null : new MsgElement(d);
   }

   /** InstanceCount elements by ovf:configuration ("" for the default one). */
   public Map<String, InstanceCountElement> getInstanceCounts() {
      Map<String, InstanceCountElement> m = new LinkedHashMap<>();
      for (XNode c : node.kids("InstanceCount")) {
         String conf = c.attr("configuration");
         if (conf == null || conf.trim().isEmpty()) {
            m.put("", new InstanceCountElement(c));
         } else {
            for (String id : conf.trim().split("\\s+")) {
               m.put(id, new InstanceCountElement(c));
            }
         }
      }
      return m;
   }

   public static class InstanceCountElement extends Element {
      private static final long serialVersionUID = 1L;

      public InstanceCountElement(XNode node) {
         super(node);
      }

      public int getDefault() {
         return (int) XNode.num(node.attr("default"), 1);
      }

      public int getMinimum() {
         return (int) XNode.num(node.attr("minimum"), 1);
      }

      /** -1 means unbounded. */
      public int getMaximum() {
         String m = node.attr("maximum");
         return m == null || "unbounded".equals(m.trim()) ? -1 : (int) XNode.num(m, -1);
      }
   }
}
