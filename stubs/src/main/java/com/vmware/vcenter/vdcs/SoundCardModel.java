// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.SoundCardModel (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;

public class SoundCardModel extends StructBase {
   /**
    * This stub can set the label but has no getLabel, while a generated vAPI binding structure has
    * a getter for each field.
    */
   public void setLabel(String label) { _set("label", label); }
   public Long getPciSlotNumber() { return (Long) _get("pci_slot_number"); }
   public void setPciSlotNumber(Long pciSlotNumber) { _set("pci_slot_number", pciSlotNumber); }
   public SoundCardSpec getSpec() { return (SoundCardSpec) _get("spec"); }
   public void setSpec(SoundCardSpec spec) { _set("spec", spec); }
   public SoundCardModel.SoundCardType getType() { return (SoundCardModel.SoundCardType) _get("type"); }
   public void setType(SoundCardModel.SoundCardType type) { _set("type", type); }
   public static final class SoundCardType extends ApiEnumeration<SoundCardType> {
      public enum Values { ENSONIQ1371, HDAUDIO, SOUNDBLASTER, _UNKNOWN }
      public static final SoundCardType ENSONIQ1371 = new SoundCardType("ENSONIQ1371");
      public static final SoundCardType HDAUDIO = new SoundCardType("HDAUDIO");
      public static final SoundCardType SOUNDBLASTER = new SoundCardType("SOUNDBLASTER");
      private SoundCardType(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static SoundCardType valueOf(String name) { return _lookup(SoundCardType.class, name); }
   }
}
