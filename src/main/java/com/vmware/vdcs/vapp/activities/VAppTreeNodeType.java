package com.vmware.vdcs.vapp.activities;

import com.google.common.collect.ImmutableMap;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.Map;

/**
 * Enumeration of the types of objects that can occur in a vApp tree.
 */
public enum VAppTreeNodeType {
   /** Virtual application */
   VAPP,
   /** Virtual machine */
   VM,
   /** Resource pool */
   RESOURCE_POOL;

   /**
    * Keyed by the exact binding class, so a lookup with any other class returns null.
    */
   private static Map<Class<? extends ManagedEntity>, VAppTreeNodeType> typeMap = ImmutableMap.of(
         VirtualApp.class, VAPP,
         VirtualMachine.class, VM,
         ResourcePool.class, RESOURCE_POOL);

   /**
    * Get the type of a management server managed object reference
    *
    * @param moRef
    *    the managed object reference
    * @return
    *    The type corresponding to the managed object reference
    */
   public static VAppTreeNodeType forMoRef(ManagedObjectReference moRef) {
      // Maps the type name carried by the MoRef to its binding class.
      VmodlType vmodlType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(moRef.getType());
      Class<?> typeClass = vmodlType.getTypeClass();
      // Exact-class lookup, so a vApp maps to VAPP even though VirtualApp is also a resource pool.
      // Unmapped types give null.
      return typeMap.get(typeClass);
   }
}
