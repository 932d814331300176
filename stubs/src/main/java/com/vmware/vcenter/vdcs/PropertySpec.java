// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.PropertySpec (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.StructBase;

public class PropertySpec extends StructBase {
   public String getCategory() { return (String) _get("category"); }
   public void setCategory(String category) { _set("category", category); }
   public String getClassId() { return (String) _get("class_id"); }
   public void setClassId(String classId) { _set("class_id", classId); }
   public String getDefaultValue() { return (String) _get("default_value"); }
   public void setDefaultValue(String defaultValue) { _set("default_value", defaultValue); }
   public String getDescription() { return (String) _get("description"); }
   public void setDescription(String description) { _set("description", description); }
   public String getId() { return (String) _get("id"); }
   public void setId(String id) { _set("id", id); }
   public String getInstanceId() { return (String) _get("instance_id"); }
   public void setInstanceId(String instanceId) { _set("instance_id", instanceId); }
   public String getLabel() { return (String) _get("label"); }
   public void setLabel(String label) { _set("label", label); }
   public String getType() { return (String) _get("type"); }
   public void setType(String type) { _set("type", type); }
   public Boolean getUiOptional() { return (Boolean) _get("ui_optional"); }
   public void setUiOptional(Boolean uiOptional) { _set("ui_optional", uiOptional); }
   public Boolean getUserConfigurable() { return (Boolean) _get("user_configurable"); }
   public void setUserConfigurable(Boolean userConfigurable) { _set("user_configurable", userConfigurable); }
   public String getValue() { return (String) _get("value"); }
   public void setValue(String value) { _set("value", value); }
}
