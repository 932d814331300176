// Stand-in for the OVF library's com.vmware.ovf.hardware.NetworkAdapterType (written from this project's calls).
package com.vmware.ovf.hardware;

public enum NetworkAdapterType {
   PCNET32("PCNet32"),
   E1000("E1000"),
   E1000E("E1000e"),
   VMXNET("VmxNet"),
   VMXNET2("VmxNet2"),
   VMXNET3("VmxNet3");

   private final String rasdName;

   NetworkAdapterType(String rasdName) {
      this.rasdName = rasdName;
   }

   /** The RASD ResourceSubType string. */
   public String getRasdName() {
      return rasdName;
   }

   public static NetworkAdapterType fromRasd(String subType) {
      for (NetworkAdapterType t : values()) {
         if (t.rasdName.equalsIgnoreCase(subType == null ? "" : subType.trim())) {
            return t;
         }
      }
      return null;
   }
}
