// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vApp.EntityConfigInfo (written from this project's calls).
package com.vmware.vim.binding.vim.vApp;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * This stub has vSphere's vApp entity settings except destroyWithParent.
 */
public interface EntityConfigInfo extends DataObject {
   default ManagedObjectReference getKey() { return _get("key"); }
   default void setKey(ManagedObjectReference v) { _set("key", v); }
   default String getTag() { return _get("tag"); }
   default void setTag(String v) { _set("tag", v); }
   default Integer getStartOrder() { return _get("startOrder"); }
   default void setStartOrder(Integer v) { _set("startOrder", v); }
   default Integer getStartDelay() { return _get("startDelay"); }
   default void setStartDelay(Integer v) { _set("startDelay", v); }
   default Boolean getWaitingForGuest() { return _get("waitingForGuest"); }
   default void setWaitingForGuest(Boolean v) { _set("waitingForGuest", v); }
   default String getStartAction() { return _get("startAction"); }
   default void setStartAction(String v) { _set("startAction", v); }
   default String getStopAction() { return _get("stopAction"); }
   default void setStopAction(String v) { _set("stopAction", v); }
   default Integer getStopDelay() { return _get("stopDelay"); }
   default void setStopDelay(Integer v) { _set("stopDelay", v); }
}
