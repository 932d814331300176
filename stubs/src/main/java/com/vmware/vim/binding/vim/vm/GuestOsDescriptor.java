// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.GuestOsDescriptor (written from this project's calls).
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.option.BoolOption;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.TypeName;

/**
 * Typed accessors for a guest OS's supported and recommended hardware; every one reaches
 * DataObject._get/_set, which in this stub throw UnsupportedOperationException unless an
 * implementing class overrides them, whereas the library's descriptor stores and returns these
 * values.
 */
public interface GuestOsDescriptor extends DataObject {
   default String getId() { return _get("id"); }
   default void setId(String v) { _set("id", v); }
   default String getFullName() { return _get("fullName"); }
   default void setFullName(String v) { _set("fullName", v); }
   default Integer getSupportedMaxCPUs() { return _get("supportedMaxCPUs"); }
   default void setSupportedMaxCPUs(Integer v) { _set("supportedMaxCPUs", v); }
   default Integer getNumSupportedCoresPerSocket() { return _get("numSupportedCoresPerSocket"); }
   default void setNumSupportedCoresPerSocket(Integer v) { _set("numSupportedCoresPerSocket", v); }
   default Integer getSupportedMinMemMB() { return _get("supportedMinMemMB"); }
   default void setSupportedMinMemMB(Integer v) { _set("supportedMinMemMB", v); }
   default Integer getSupportedMaxMemMB() { return _get("supportedMaxMemMB"); }
   default void setSupportedMaxMemMB(Integer v) { _set("supportedMaxMemMB", v); }
   default Integer getRecommendedMemMB() { return _get("recommendedMemMB"); }
   default void setRecommendedMemMB(Integer v) { _set("recommendedMemMB", v); }
   default Integer getNumSupportedFloppyDevices() { return _get("numSupportedFloppyDevices"); }
   default void setNumSupportedFloppyDevices(Integer v) { _set("numSupportedFloppyDevices", v); }
   default TypeName[] getSupportedDiskControllerList() { return _get("supportedDiskControllerList"); }
   default void setSupportedDiskControllerList(TypeName[] v) { _set("supportedDiskControllerList", v); }
   default TypeName getRecommendedDiskController() { return _get("recommendedDiskController"); }
   default void setRecommendedDiskController(TypeName v) { _set("recommendedDiskController", v); }
   default TypeName getRecommendedCdromController() { return _get("recommendedCdromController"); }
   default void setRecommendedCdromController(TypeName v) { _set("recommendedCdromController", v); }
   default TypeName getRecommendedUSBController() { return _get("recommendedUSBController"); }
   default void setRecommendedUSBController(TypeName v) { _set("recommendedUSBController", v); }
   default TypeName[] getSupportedEthernetCard() { return _get("supportedEthernetCard"); }
   default void setSupportedEthernetCard(TypeName[] v) { _set("supportedEthernetCard", v); }
   default TypeName getRecommendedEthernetCard() { return _get("recommendedEthernetCard"); }
   default void setRecommendedEthernetCard(TypeName v) { _set("recommendedEthernetCard", v); }
   default BoolOption getVbsSupported() { return _get("vbsSupported"); }
   default void setVbsSupported(BoolOption v) { _set("vbsSupported", v); }
   default void setCpuFeatureMask(Object v) { _set("cpuFeatureMask", v); }
}
