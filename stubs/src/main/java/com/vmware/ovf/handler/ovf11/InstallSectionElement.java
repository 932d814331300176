// Stand-in for the OVF library's com.vmware.ovf.handler.ovf11.InstallSectionElement (written from this project's calls).
package com.vmware.ovf.handler.ovf11;

import com.vmware.ovf.OvfException;
import com.vmware.ovf.impl.XNode;
import com.vmware.ovf.ost.SectionElement;

public class InstallSectionElement extends SectionElement {
   private static final long serialVersionUID = 1L;

   public InstallSectionElement(XNode node) {
      super(node);
   }

   public int getInitialBootStopDelay() {
      return (int) XNode.num(node.attr("initialBootStopDelay"), 0);
   }

   public static Builder builder() {
      return new Builder();
   }

   public static class Builder {
      private int initialBootStopDelay;

      public Builder initialBootStopDelay(int delay) {
         this.initialBootStopDelay = delay;
         return this;
      }

      public InstallSectionElement build() throws OvfException {
         XNode n = newSection("InstallSection", "Installation boot");
         n.set("initialBootStopDelay", initialBootStopDelay);
         return new InstallSectionElement(n);
      }
   }
}
