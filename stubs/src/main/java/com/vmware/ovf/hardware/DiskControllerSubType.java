// Stand-in for the OVF library's com.vmware.ovf.hardware.DiskControllerSubType (written from this project's calls).
package com.vmware.ovf.hardware;

public interface DiskControllerSubType {
   /** The RASD ResourceSubType string. */
   String getRasdName();

   enum ScsiSubType implements DiskControllerSubType {
      BUS_LOGIC("buslogic"),
      LSI_LOGIC_PARALLEL("lsilogic"),
      LSI_LOGIC_SAS("lsilogicsas"),
      PARA_VIRTUALIZED("VirtualSCSI");

      private final String rasdName;

      ScsiSubType(String rasdName) {
         this.rasdName = rasdName;
      }

      @Override
      public String getRasdName() {
         return rasdName;
      }
   }

   enum SataSubType implements DiskControllerSubType {
      AHCI("vmware.sata.ahci");

      private final String rasdName;

      SataSubType(String rasdName) {
         this.rasdName = rasdName;
      }

      @Override
      public String getRasdName() {
         return rasdName;
      }
   }
}
