// Stand-in for the vCDE feature switches com.vmware.vcde.featuremanager.Feature (written from this project's calls).
package com.vmware.vcde.featuremanager;

public enum Feature {
   VBS_SUPPORT,
   PMEM_SUPPORT,
   PMEM_DISK_SUPPORT
}
