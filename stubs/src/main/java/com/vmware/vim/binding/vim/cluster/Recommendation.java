// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.cluster.Recommendation (written from this project's calls).
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vmodl.DataObject;

public interface Recommendation extends DataObject {
   default String getKey() { return _get("key"); }
   default void setKey(String v) { _set("key", v); }
   default Action[] getAction() { return _get("action"); }
   default void setAction(Action[] v) { _set("action", v); }
   default String getWarningText() { return _get("warningText"); }
   default void setWarningText(String v) { _set("warningText", v); }
}
