// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.ImportSpec (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.vApp.EntityConfigInfo;
import com.vmware.vim.binding.vmodl.DataObject;

public interface ImportSpec extends DataObject {
   default OvfConsumer.OstNode getInstantiationOst() { return _get("instantiationOst"); }
   default void setInstantiationOst(OvfConsumer.OstNode v) { _set("instantiationOst", v); }
   default EntityConfigInfo getEntityConfig() { return _get("entityConfig"); }
   default void setEntityConfig(EntityConfigInfo v) { _set("entityConfig", v); }
}
