// Stand-in for the OVF library's com.vmware.ovf.handler.ovf11.StartupSectionElement (written from this project's calls).
package com.vmware.ovf.handler.ovf11;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.vmware.ovf.OvfException;
import com.vmware.ovf.impl.XNode;
import com.vmware.ovf.ost.Element;
import com.vmware.ovf.ost.SectionElement;

public class StartupSectionElement extends SectionElement {
   private static final long serialVersionUID = 1L;

   public StartupSectionElement(XNode node) {
      super(node);
   }

   public Collection<ItemElement> getItems() {
      List<ItemElement> l = new ArrayList<>();
      for (XNode i : node.kids("Item")) {
         l.add(new ItemElement(i));
      }
      return l;
   }

   public static Builder builder() {
      return new Builder();
   }

   public static class Builder extends Element.Builder {
      private final List<ItemElement> items = new ArrayList<>();

      public Builder item(ItemElement item) {
         if (item != null) {
            items.add(item);
         }
         return this;
      }

      public StartupSectionElement build() throws OvfException {
         XNode n = newSection("StartupSection", "VApp startup section");
         n.attrs.putAll(attributes);
         for (ItemElement i : items) {
            n.add(i.getNode());
         }
         return new StartupSectionElement(n);
      }
   }

   public static class ItemElement extends Element {
      private static final long serialVersionUID = 1L;

      public ItemElement(XNode node) {
         super(node);
      }

      public String getId() {
         return node.attr("id");
      }

      public int getOrder() {
         return (int) XNode.num(node.attr("order"), 0);
      }

      public String getStartAction() {
         String a = node.attr("startAction");
         return a == null ? "powerOn" : a;
      }

      public String getStopAction() {
         String a = node.attr("stopAction");
         return a == null ? "powerOff" : a;
      }

      public int getStartDelay() {
         return (int) XNode.num(node.attr("startDelay"), 0);
      }

      public int getStopDelay() {
         return (int) XNode.num(node.attr("stopDelay"), 0);
      }

      public boolean isWaitingForGuest() {
         return XNode.bool(node.attr("waitingForGuest"), false);
      }

      public static Builder builder() {
         return new Builder();
      }

      public static class Builder {
         private final XNode n = XNode.ovf("Item");

         public Builder id(String id) {
            n.set("id", id);
            return this;
         }

         public Builder order(int order) {
            n.set("order", order);
            return this;
         }

         public Builder startAction(String action) {
            n.set("startAction", action);
            return this;
         }

         public Builder stopAction(String action) {
            n.set("stopAction", action);
            return this;
         }

         public Builder startDelay(int delay) {
            n.set("startDelay", delay);
            return this;
         }

         public Builder stopDelay(int delay) {
            n.set("stopDelay", delay);
            return this;
         }

         public Builder waitingForGuest(boolean waiting) {
            n.set("waitingForGuest", waiting);
            return this;
         }

         public ItemElement build() throws OvfException {
            return new ItemElement(n);
         }
      }
   }
}
