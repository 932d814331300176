// Stand-in for the OVF library's com.vmware.ovf.ost.NodeElement: an OST node that owns sections.
package com.vmware.ovf.ost;

import java.util.ArrayList;
import java.util.List;

import com.vmware.ovf.impl.XNode;

public abstract class NodeElement extends Element {
   private static final long serialVersionUID = 1L;

   protected final List<SectionElement> sections = new ArrayList<>();

   protected NodeElement(XNode node) {
      super(node);
   }

   public List<SectionElement> getSections() {
      return sections;
   }

   public void addSection(SectionElement section) {
      sections.add(section);
   }
}
