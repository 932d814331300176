// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.ParseIssue (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;
import com.vmware.vapi.std.LocalizableMessage;

/**
 * Only message can be read back here. Category, file, line number and column number are set-only,
 * whereas the real structure has getters for them.
 */
public class ParseIssue extends StructBase {
   public void setCategory(ParseIssue.Category category) { _set("category", category); }
   public void setColumnNumber(Long columnNumber) { _set("column_number", columnNumber); }
   public void setFile(String file) { _set("file", file); }
   public void setLineNumber(Long lineNumber) { _set("line_number", lineNumber); }
   public LocalizableMessage getMessage() { return (LocalizableMessage) _get("message"); }
   public void setMessage(LocalizableMessage message) { _set("message", message); }
   public static final class Category extends ApiEnumeration<Category> {
      public enum Values { VALIDATION_ERROR, _UNKNOWN }
      public static final Category VALIDATION_ERROR = new Category("VALIDATION_ERROR");
      private Category(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static Category valueOf(String name) { return _lookup(Category.class, name); }
   }
}
