// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.Property (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;

/**
 * Category, description, label and uiOptional can be set but not read back here, unlike the real
 * structure, which has getters for them.
 */
public class Property extends StructBase {
   public void setCategory(String category) { _set("category", category); }
   public String getClassId() { return (String) _get("class_id"); }
   public void setClassId(String classId) { _set("class_id", classId); }
   public void setDescription(String description) { _set("description", description); }
   public String getId() { return (String) _get("id"); }
   public void setId(String id) { _set("id", id); }
   public String getInstanceId() { return (String) _get("instance_id"); }
   public void setInstanceId(String instanceId) { _set("instance_id", instanceId); }
   public void setLabel(String label) { _set("label", label); }
   public String getType() { return (String) _get("type"); }
   public void setType(String type) { _set("type", type); }
   public void setUiOptional(Boolean uiOptional) { _set("ui_optional", uiOptional); }
   public String getValue() { return (String) _get("value"); }
   public void setValue(String value) { _set("value", value); }
}
