// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vApp.PropertyInfo (written from this project's calls).
package com.vmware.vim.binding.vim.vApp;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * vSphere's PropertyInfo also has a typeReference property, which this stub lacks.
 */
public interface PropertyInfo extends DataObject {
   default int getKey() { return _int("key"); }
   default void setKey(int v) { _set("key", v); }
   default String getClassId() { return _get("classId"); }
   default void setClassId(String v) { _set("classId", v); }
   default String getInstanceId() { return _get("instanceId"); }
   default void setInstanceId(String v) { _set("instanceId", v); }
   default String getId() { return _get("id"); }
   default void setId(String v) { _set("id", v); }
   default String getCategory() { return _get("category"); }
   default void setCategory(String v) { _set("category", v); }
   default String getLabel() { return _get("label"); }
   default void setLabel(String v) { _set("label", v); }
   default String getType() { return _get("type"); }
   default void setType(String v) { _set("type", v); }
   default Boolean getUserConfigurable() { return _get("userConfigurable"); }
   default void setUserConfigurable(Boolean v) { _set("userConfigurable", v); }
   default String getDefaultValue() { return _get("defaultValue"); }
   default void setDefaultValue(String v) { _set("defaultValue", v); }
   default String getValue() { return _get("value"); }
   default void setValue(String v) { _set("value", v); }
   default String getDescription() { return _get("description"); }
   default void setDescription(String v) { _set("description", v); }
}
