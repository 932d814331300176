// Stand-in for the OVF library's com.vmware.ovf.hardware.model.Memory (device model; written from this project's calls).
package com.vmware.ovf.hardware.model;

public class Memory extends HardwareBase {
   private static final long serialVersionUID = 1L;

   private int memoryMb = -1;
   private Allocation allocation;

   public int getMemoryMb() {
      return memoryMb;
   }

   public void setMemoryMb(int memoryMb) {
      this.memoryMb = memoryMb;
   }

   public Allocation getAllocation() {
      return allocation;
   }

   public void setAllocation(Allocation allocation) {
      this.allocation = allocation;
   }
}
