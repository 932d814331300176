// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.MemoryResourceAllocation (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.StructBase;

/**
 * Keeps memory limit, reservation and shares under snake_case keys.
 */
public class MemoryResourceAllocation extends StructBase {
   public Long getLimit() { return (Long) _get("limit"); }
   public void setLimit(Long limit) { _set("limit", limit); }
   public Long getReservation() { return (Long) _get("reservation"); }
   public void setReservation(Long reservation) { _set("reservation", reservation); }
   public SharesInfo getShares() { return (SharesInfo) _get("shares"); }
   public void setShares(SharesInfo shares) { _set("shares", shares); }
}
