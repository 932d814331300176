// Stand-in for the OVF library's com.vmware.ovf.hardware.model.Cpu (device model; written from this project's calls).
package com.vmware.ovf.hardware.model;

public class Cpu extends HardwareBase {
   private static final long serialVersionUID = 1L;

   private int cpuNums = 1;
   private Integer coresPerSocket;
   private Allocation allocation;

   public int getCpuNums() {
      return cpuNums;
   }

   public void setCpuNums(int cpuNums) {
      this.cpuNums = cpuNums;
   }

   public Integer getCoresPerSocket() {
      return coresPerSocket;
   }

   public void setCoresPerSocket(Integer coresPerSocket) {
      this.coresPerSocket = coresPerSocket;
   }

   public Allocation getAllocation() {
      return allocation;
   }

   public void setAllocation(Allocation allocation) {
      this.allocation = allocation;
   }
}
