// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.vim.OvfConsumer (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface OvfConsumer extends ManagedObject {
   interface OstNode extends DataObject {
      default String getId() { return _get("id"); }
      default void setId(String v) { _set("id", v); }
      default String getType() { return _get("type"); }
      default void setType(String v) { _set("type", v); }
      default OvfConsumer.OstNode[] getChild() { return _get("child"); }
      default void setChild(OvfConsumer.OstNode[] v) { _set("child", v); }
      default OvfConsumer.OvfSection[] getSection() { return _get("section"); }
      default void setSection(OvfConsumer.OvfSection[] v) { _set("section", v); }
   }
   interface OvfSection extends DataObject {
      default String getXml() { return _get("xml"); }
      default void setXml(String v) { _set("xml", v); }
   }
}
