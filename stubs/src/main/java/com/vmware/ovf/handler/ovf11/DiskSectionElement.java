// Stand-in for the OVF library's com.vmware.ovf.handler.ovf11.DiskSectionElement (written from this project's calls).
package com.vmware.ovf.handler.ovf11;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.vmware.ovf.OvfException;
import com.vmware.ovf.impl.XNode;
import com.vmware.ovf.ost.Element;
import com.vmware.ovf.ost.SectionElement;

public class DiskSectionElement extends SectionElement {
   private static final long serialVersionUID = 1L;

   public DiskSectionElement(XNode node) {
      super(node);
   }

   public Collection<DiskElement> getDisks() {
      List<DiskElement> l = new ArrayList<>();
      for (XNode d : node.kids("Disk")) {
         l.add(new DiskElement(d));
      }
      return l;
   }

   public DiskElement getDisk(String diskId) {
      for (DiskElement d : getDisks()) {
         if (d.getDiskId().equals(diskId)) {
            return d;
         }
      }
      return null;
   }

   public static Builder builder() {
      return new Builder();
   }

   public static class Builder {
      private final List<DiskElement> disks = new ArrayList<>();

      public Builder disk(DiskElement disk) {
         disks.add(disk);
         return this;
      }

      public DiskSectionElement build() throws OvfException {
         XNode n = newSection("DiskSection", "Virtual disk information");
         for (DiskElement d : disks) {
            n.add(d.getNode());
         }
         return new DiskSectionElement(n);
      }
   }

   public static class DiskElement extends Element {
      private static final long serialVersionUID = 1L;

      public DiskElement(XNode node) {
         super(node);
      }

      /** A disk of the given capacity in bytes, written in the largest whole unit of 2^10. */
      public DiskElement(String diskId, String fileRef, long capacityBytes, String format) {
         super(XNode.ovf("Disk"));
         int exp = 0;
         while (capacityBytes > 0 && exp < 40 && capacityBytes % (1L << (exp + 10)) == 0) {
            exp += 10;
         }
         node.set("capacity", capacityBytes >> exp);
         node.set("capacityAllocationUnits", exp == 0 ? "byte" : "byte * 2^" + exp);
         node.set("diskId", diskId).set("fileRef", fileRef).set("format", format);
      }

      public String getDiskId() {
         return node.attr("diskId");
      }

      public String getFileRef() {
         return node.attr("fileRef");
      }

      public String getParentRef() {
         return node.attr("parentRef");
      }

      /** The property key when ovf:capacity is "${key}", else null. */
      public String getCapacityProperty() {
         String c = node.attr("capacity");
         if (c != null && c.trim().startsWith("${") && c.trim().endsWith("}")) {
            return c.trim().substring(2, c.trim().length() - 1);
         }
         return null;
      }

      public long getAllocationUnit() {
         return XNode.units(node.attr("capacityAllocationUnits"));
      }

      public long getCapacityInBytes() {
         long c = XNode.num(node.attr("capacity"), -1);
         return c < 0 ? -1 : c * getAllocationUnit();
      }

      public long getPopulatedSize() {
         return XNode.num(node.attr("populatedSize"), -1);
      }
   }
}
