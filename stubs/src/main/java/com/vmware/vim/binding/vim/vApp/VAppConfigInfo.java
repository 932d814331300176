// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vApp.VAppConfigInfo (written from this project's calls).
package com.vmware.vim.binding.vim.vApp;

public interface VAppConfigInfo extends VmConfigInfo {
   default EntityConfigInfo[] getEntityConfig() { return _get("entityConfig"); }
   default void setEntityConfig(EntityConfigInfo[] v) { _set("entityConfig", v); }
   default String getAnnotation() { return _get("annotation"); }
   default void setAnnotation(String v) { _set("annotation", v); }
}
