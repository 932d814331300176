// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vApp.OvfSectionInfo (written from this project's calls).
package com.vmware.vim.binding.vim.vApp;

import com.vmware.vim.binding.vmodl.DataObject;

public interface OvfSectionInfo extends DataObject {
   default Integer getKey() { return _get("key"); }
   default void setKey(Integer v) { _set("key", v); }
   default String getNamespace() { return _get("namespace"); }
   default void setNamespace(String v) { _set("namespace", v); }
   default String getType() { return _get("type"); }
   default void setType(String v) { _set("type", v); }
   default Boolean getAtEnvelopeLevel() { return _get("atEnvelopeLevel"); }
   default void setAtEnvelopeLevel(Boolean v) { _set("atEnvelopeLevel", v); }
   default String getContents() { return _get("contents"); }
   default void setContents(String v) { _set("contents", v); }
}
