// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.TaskInfo (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * Keeps only name, entity name, state, progress, error, result and the cancelled flag; vSphere's
 * TaskInfo also carries a key, task reference and queue, start and completion times.
 */
public interface TaskInfo extends DataObject {
   default String getName() { return _get("name"); }
   default void setName(String v) { _set("name", v); }
   default String getEntityName() { return _get("entityName"); }
   default void setEntityName(String v) { _set("entityName", v); }
   default TaskInfo.State getState() { return _get("state"); }
   default void setState(TaskInfo.State v) { _set("state", v); }
   default Integer getProgress() { return _get("progress"); }
   default void setProgress(Integer v) { _set("progress", v); }
   default Exception getError() { return _get("error"); }
   default void setError(Exception v) { _set("error", v); }
   default Object getResult() { return _get("result"); }
   default void setResult(Object v) { _set("result", v); }
   default boolean isCancelled() { return _bool("cancelled"); }
   default void setCancelled(boolean v) { _set("cancelled", v); }
   enum State { queued, running, success, error }
}
