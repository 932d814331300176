// Stand-in for the OVF library's com.vmware.ovf.hardware.HardwareVersion: vmx-NN (written from this project's calls).
package com.vmware.ovf.hardware;

public enum HardwareVersion {
   VMX4(4),
   VMX7(7),
   VMX8(8),
   VMX9(9),
   VMX10(10),
   VMX11(11),
   VMX12(12),
   VMX13(13),
   VMX14(14),
   VMX15(15),
   /** No particular version (export default); never returned by getByName. */
   ANY(0);

   private final int number;

   HardwareVersion(int number) {
      this.number = number;
   }

   public int getNumber() {
      return number;
   }

   public static HardwareVersion any() {
      return ANY;
   }

   /** "vmx-07" (or "vmx-7") to VMX7; null when unknown. */
   public static HardwareVersion getByName(String name) {
      if (name == null || !name.trim().toLowerCase().startsWith("vmx-")) {
         return null;
      }
      try {
         int n = Integer.parseInt(name.trim().substring(4));
         for (HardwareVersion v : values()) {
            if (v != ANY && v.number == n) {
               return v;
            }
         }
      } catch (NumberFormatException e) {
         return null;
      }
      return null;
   }

   public String getName() {
      return this == ANY ? "any" : String.format("vmx-%02d", number);
   }

   @Override
   public String toString() {
      return getName();
   }
}
