// Stand-in for the vAPI binding enumeration com.vmware.transfer.ItemType (written from this project's calls).
package com.vmware.transfer;

import com.vmware.vapi.bindings.ApiEnumeration;

public final class ItemType extends ApiEnumeration<ItemType> {
   public enum Values { OVF, MANIFEST, FILE, DISK, SOURCE_OVA, TARGET_OVA, _UNKNOWN }

   public static final ItemType OVF = new ItemType("OVF");
   public static final ItemType MANIFEST = new ItemType("MANIFEST");
   public static final ItemType FILE = new ItemType("FILE");
   public static final ItemType DISK = new ItemType("DISK");
   public static final ItemType SOURCE_OVA = new ItemType("SOURCE_OVA");
   public static final ItemType TARGET_OVA = new ItemType("TARGET_OVA");

   private ItemType(String name) { super(name); }

   public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }

   public static ItemType valueOf(String name) { return _lookup(ItemType.class, name); }
}
