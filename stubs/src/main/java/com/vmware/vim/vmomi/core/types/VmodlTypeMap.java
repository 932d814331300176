// Stand-in for the vmomi type com.vmware.vim.vmomi.core.types.VmodlTypeMap (written from this project's calls).
package com.vmware.vim.vmomi.core.types;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps binding interfaces to WSDL names and back. The WSDL name of a binding interface is its
 * simple name; a name is resolved to the interface of that name in one of the binding packages.
 */
public class VmodlTypeMap {

   private static final String[] PACKAGES = {
      "com.vmware.vim.binding.vim",
      "com.vmware.vim.binding.vim.vm",
      "com.vmware.vim.binding.vim.external",
      "com.vmware.vim.binding.vmodl.query",
      "com.vmware.vim.binding.pbm.profile",
      "com.vmware.vim.binding.pbm.placement",
      "com.vmware.vim.binding.vsm",
      "com.vmware.vim.binding.dataservice.tagging",
      "com.vmware.vim.binding.dataservice.accesscontrol" };

   private final Map<Class<?>, VmodlType> byClass = new ConcurrentHashMap<>();
   private final Map<String, VmodlType> byName = new ConcurrentHashMap<>();

   public static class Factory {
      private static final VmodlTypeMap TYPE_MAP = new VmodlTypeMap();

      public static VmodlTypeMap getTypeMap() {
         return TYPE_MAP;
      }
   }

   public VmodlType getVmodlType(Class<?> typeClass) {
      // Nested types get only their simple name: VirtualSerialPort.PipeBackingInfo gives
      // PipeBackingInfo, not the vSphere WSDL name VirtualSerialPortPipeBackingInfo.
      return byClass.computeIfAbsent(typeClass, cls -> new VmodlType(cls, cls.getSimpleName()));
   }

   /** Returns null for a name that no binding interface has. */
   public VmodlType getVmodlType(String wsdlName) {
      return byName.computeIfAbsent(wsdlName, this::find);
   }

   private VmodlType find(String wsdlName) {
      for (String pkg : PACKAGES) {
         try {
            Class<?> cls = Class.forName(pkg + "." + wsdlName);
            if (cls.isInterface()) {
               return getVmodlType(cls);
            }
         } catch (ClassNotFoundException e) {
            // not in this package
         }
      }
      return null;
   }
}
