// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.ResourceAllocationInfo (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

public interface ResourceAllocationInfo extends DataObject {
   default Long getReservation() { return _get("reservation"); }
   default void setReservation(long v) { _set("reservation", v); }
   default Long getLimit() { return _get("limit"); }
   default void setLimit(long v) { _set("limit", v); }
   default Boolean getExpandableReservation() { return _get("expandableReservation"); }
   default void setExpandableReservation(Boolean v) { _set("expandableReservation", v); }
   default SharesInfo getShares() { return _get("shares"); }
   default void setShares(SharesInfo v) { _set("shares", v); }
}
