// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.SharesInfo (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

public interface SharesInfo extends DataObject {
   default Integer getShares() { return _get("shares"); }
   default void setShares(int v) { _set("shares", v); }
   default SharesInfo.Level getLevel() { return _get("level"); }
   default void setLevel(SharesInfo.Level v) { _set("level", v); }
   enum Level { low, normal, high, custom }
}
