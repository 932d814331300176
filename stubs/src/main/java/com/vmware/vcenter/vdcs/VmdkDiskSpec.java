// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.VmdkDiskSpec (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;

/**
 * Disk specification structure whose accessors use keys through StructBase; several fields, such
 * as grain size and the delta disk spec, have getters but no setters.
 */
public class VmdkDiskSpec extends StructBase {
   public DeltaDiskSpec getDeltaDiskSpec() { return (DeltaDiskSpec) _get("delta_disk_spec"); }
   public Boolean getEagerlyScrub() { return (Boolean) _get("eagerly_scrub"); }
   public void setEagerlyScrub(Boolean eagerlyScrub) { _set("eagerly_scrub", eagerlyScrub); }
   public VmdkDiskSpec.DiskFormat getFormat() { return (VmdkDiskSpec.DiskFormat) _get("format"); }
   public void setFormat(VmdkDiskSpec.DiskFormat format) { _set("format", format); }
   public Long getGrainSize() { return (Long) _get("grain_size"); }
   public void setResourceType(String resourceType) { _set("resource_type", resourceType); }
   public Boolean getSplit() { return (Boolean) _get("split"); }
   public void setSplit(Boolean split) { _set("split", split); }
   public Boolean getThinProvisioned() { return (Boolean) _get("thin_provisioned"); }
   public void setThinProvisioned(Boolean thinProvisioned) { _set("thin_provisioned", thinProvisioned); }
   public Boolean getWriteThrough() { return (Boolean) _get("write_through"); }
   public static final class DiskFormat extends ApiEnumeration<DiskFormat> {
      public enum Values { FLAT, SE_SPARSE, _UNKNOWN }
      public static final DiskFormat FLAT = new DiskFormat("FLAT");
      private DiskFormat(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static DiskFormat valueOf(String name) { return _lookup(DiskFormat.class, name); }
   }
}
