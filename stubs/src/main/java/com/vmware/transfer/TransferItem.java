// Stand-in for the vAPI binding structure com.vmware.transfer.TransferItem (written from this project's calls).
package com.vmware.transfer;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;

import java.util.List;

public class TransferItem extends StructBase {
   public String getName() { return (String) _get("name"); }
   public void setName(String name) { _set("name", name); }

   public ItemType getType() { return (ItemType) _get("type"); }
   public void setType(ItemType type) { _set("type", type); }

   public TransferEndpoint getSource() { return (TransferEndpoint) _get("source"); }
   public void setSource(TransferEndpoint source) { _set("source", source); }

   @SuppressWarnings("unchecked")
   public List<TransferEndpoint> getTargets() { return (List<TransferEndpoint>) _get("targets"); }
   public void setTargets(List<TransferEndpoint> targets) { _set("targets", targets); }

   @SuppressWarnings("unchecked")
   public List<TransferEndpoint> getOvaSources() { return (List<TransferEndpoint>) _get("ovaSources"); }
   public void setOvaSources(List<TransferEndpoint> ovaSources) { _set("ovaSources", ovaSources); }

   @SuppressWarnings("unchecked")
   public List<TransferEndpoint> getOvaTargets() { return (List<TransferEndpoint>) _get("ovaTargets"); }
   public void setOvaTargets(List<TransferEndpoint> ovaTargets) { _set("ovaTargets", ovaTargets); }

   public OvaTransferOption getOvaTransferOption() { return (OvaTransferOption) _get("ovaTransferOption"); }
   public void setOvaTransferOption(OvaTransferOption ovaTransferOption) { _set("ovaTransferOption", ovaTransferOption); }

   public DiskFormat getTargetDiskFormat() { return (DiskFormat) _get("targetDiskFormat"); }
   public void setTargetDiskFormat(DiskFormat targetDiskFormat) { _set("targetDiskFormat", targetDiskFormat); }

   public Long getSizeInBytes() { return (Long) _get("sizeInBytes"); }
   public void setSizeInBytes(Long sizeInBytes) { _set("sizeInBytes", sizeInBytes); }

   public String getChecksumAlgorithm() { return (String) _get("checksumAlgorithm"); }
   public void setChecksumAlgorithm(String checksumAlgorithm) { _set("checksumAlgorithm", checksumAlgorithm); }

   public static final class DiskFormat extends ApiEnumeration<DiskFormat> {
      public enum Values { THIN, LAZY_ZEROED_THICK, EAGER_ZEROED_THICK, _UNKNOWN }

      public static final DiskFormat THIN = new DiskFormat("THIN");
      public static final DiskFormat LAZY_ZEROED_THICK = new DiskFormat("LAZY_ZEROED_THICK");
      public static final DiskFormat EAGER_ZEROED_THICK = new DiskFormat("EAGER_ZEROED_THICK");

      private DiskFormat(String name) { super(name); }

      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }

      public static DiskFormat valueOf(String name) { return _lookup(DiskFormat.class, name); }
   }

   public static final class OvaTransferOption extends ApiEnumeration<OvaTransferOption> {
      public enum Values { PREDEFINED_CONTENT, OVF_MF_CERT_CONTENT, _UNKNOWN }

      public static final OvaTransferOption PREDEFINED_CONTENT = new OvaTransferOption("PREDEFINED_CONTENT");
      public static final OvaTransferOption OVF_MF_CERT_CONTENT = new OvaTransferOption("OVF_MF_CERT_CONTENT");

      private OvaTransferOption(String name) { super(name); }

      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }

      public static OvaTransferOption valueOf(String name) { return _lookup(OvaTransferOption.class, name); }
   }
}
