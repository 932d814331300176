// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vmodl.LocalizableMessage (written from this project's calls).
package com.vmware.vim.binding.vmodl;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class LocalizableMessage extends DataObjectImpl {
   public String getKey() { return _get("key"); }
   public void setKey(String v) { _set("key", v); }
   public String getMessage() { return _get("message"); }
   public void setMessage(String v) { _set("message", v); }
   public KeyAnyValue[] getArg() { return _get("arg"); }
   public void setArg(KeyAnyValue[] v) { _set("arg", v); }
}
