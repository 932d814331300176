// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.vmodl.query.PropertyCollector (written from this project's calls).
package com.vmware.vim.binding.vmodl.query;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.Future;

/**
 * Declares the one-shot property retrieval with its filter, object, property and traversal specs;
 * the continuation call is not declared here.
 */
public interface PropertyCollector extends ManagedObject {
   void retrievePropertiesEx(PropertyCollector.FilterSpec[] specSet, PropertyCollector.RetrieveOptions options, Future<?> future);
   class FilterSpec extends DataObjectImpl {
      public PropertyCollector.PropertySpec[] getPropSet() { return _get("propSet"); }
      public void setPropSet(PropertyCollector.PropertySpec[] v) { _set("propSet", v); }
      public PropertyCollector.ObjectSpec[] getObjectSet() { return _get("objectSet"); }
      public void setObjectSet(PropertyCollector.ObjectSpec[] v) { _set("objectSet", v); }
   }
   class ObjectSpec extends DataObjectImpl {
      public ManagedObjectReference getObj() { return _get("obj"); }
      public void setObj(ManagedObjectReference v) { _set("obj", v); }
      public boolean getSkip() { return _bool("skip"); }
      public void setSkip(boolean v) { _set("skip", v); }
      public PropertyCollector.SelectionSpec[] getSelectSet() { return _get("selectSet"); }
      public void setSelectSet(PropertyCollector.SelectionSpec[] v) { _set("selectSet", v); }
   }
   class PropertySpec extends DataObjectImpl {
      public TypeName getType() { return _get("type"); }
      public void setType(TypeName v) { _set("type", v); }
      public boolean getAll() { return _bool("all"); }
      public void setAll(boolean v) { _set("all", v); }
      public String[] getPathSet() { return _get("pathSet"); }
      public void setPathSet(String[] v) { _set("pathSet", v); }
   }
   class SelectionSpec extends DataObjectImpl {
      public String getName() { return _get("name"); }
      public void setName(String v) { _set("name", v); }
   }
   class TraversalSpec extends PropertyCollector.SelectionSpec {
      public TypeName getType() { return _get("type"); }
      public void setType(TypeName v) { _set("type", v); }
      public String getPath() { return _get("path"); }
      public void setPath(String v) { _set("path", v); }
      public PropertyCollector.SelectionSpec[] getSelectSet() { return _get("selectSet"); }
      public void setSelectSet(PropertyCollector.SelectionSpec[] v) { _set("selectSet", v); }
   }
   /**
    * Empty here, while the library's options carry maxObjects.
    */
   class RetrieveOptions extends DataObjectImpl { }
   /**
    * Lacks the library's token for fetching further pages.
    */
   class RetrieveResult extends DataObjectImpl {
      public PropertyCollector.ObjectContent[] getObjects() { return _get("objects"); }
      public void setObjects(PropertyCollector.ObjectContent[] v) { _set("objects", v); }
   }
   class ObjectContent extends DataObjectImpl {
      public ManagedObjectReference getObj() { return _get("obj"); }
      public void setObj(ManagedObjectReference v) { _set("obj", v); }
      public DynamicProperty[] getPropSet() { return _get("propSet"); }
      public void setPropSet(DynamicProperty[] v) { _set("propSet", v); }
   }
}
