// Stand-in for the OVF library's com.vmware.ovf.hardware.builder.AllocationBuilder (written from this project's calls).
package com.vmware.ovf.hardware.builder;

import java.util.function.Consumer;

import com.vmware.ovf.hardware.model.Allocation;
import com.vmware.ovf.hardware.model.SharesLevel;

public class AllocationBuilder {
   private final Allocation allocation = new Allocation();
   private final Consumer<Allocation> target;

   AllocationBuilder(Consumer<Allocation> target) {
      this.target = target;
   }

   public void setReservation(int reservation) {
      allocation.setReservation(reservation);
   }

   public void setLimit(int limit) {
      allocation.setLimit(limit);
   }

   public void setSharesLevel(SharesLevel level) {
      allocation.setSharesLevel(level);
   }

   public void setShares(int shares) {
      allocation.setShares(shares);
   }

   /** True when nothing but the defaults (no reservation, unlimited, normal shares) was set. */
   public boolean isDefault() {
      return (allocation.getReservation() == null || allocation.getReservation() == 0)
            && (allocation.getLimit() == null || allocation.getLimit() < 0)
            && (allocation.getSharesLevel() == null || allocation.getSharesLevel() == SharesLevel.NORMAL);
   }

   public void finishAndAdd() {
      target.accept(allocation);
   }
}
