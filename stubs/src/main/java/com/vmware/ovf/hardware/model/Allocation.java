// Stand-in for the OVF library's com.vmware.ovf.hardware.model.Allocation (device model; written from this project's calls).
package com.vmware.ovf.hardware.model;

import java.io.Serializable;

public class Allocation implements Serializable {
   private static final long serialVersionUID = 1L;

   private Integer reservation;
   private Integer limit;
   private Integer shares;
   private SharesLevel sharesLevel;

   public Integer getReservation() {
      return reservation;
   }

   public void setReservation(Integer reservation) {
      this.reservation = reservation;
   }

   public Integer getLimit() {
      return limit;
   }

   public void setLimit(Integer limit) {
      this.limit = limit;
   }

   public Integer getShares() {
      return shares;
   }

   public void setShares(Integer shares) {
      this.shares = shares;
   }

   public SharesLevel getSharesLevel() {
      return sharesLevel;
   }

   public void setSharesLevel(SharesLevel sharesLevel) {
      this.sharesLevel = sharesLevel;
   }
}
