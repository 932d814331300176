/*
 * Converts hardware device enums from the OVF hardware model into vCenter VM component types and
 * back, using one static lookup table per device kind, each filled in a static initializer when
 * the class loads. Forward conversions go through getValue, which checks that the key is present.
 * Inverse conversions go through getKey, a linear scan for the first entry whose value matches.
 * Both raise AssertionError naming the device kind for unmapped input. An entry whose value is
 * null makes the conversion return null instead. CD-ROM and floppy entries pair a spec type with a
 * client-device flag in TypePair, and disk controllers are keyed on type plus subtype through
 * HardwareDiskControllerTypeMap.
 */
package com.vmware.ovfs.handler;

import com.vmware.ovf.hardware.DiskControllerSubType;
import com.vmware.ovf.hardware.DiskControllerType;
import com.vmware.ovf.hardware.DriveSubType;
import com.vmware.ovf.hardware.FloppyType;
import com.vmware.ovf.hardware.HardwareVersion;
import com.vmware.ovf.hardware.NetworkAdapterType;
import com.vmware.ovf.hardware.SoundCardType;
import com.vmware.ovf.hardware.USBControllerType;
import com.vmware.ovf.hardware.VideoCardRenderType;
import com.vmware.ovf.hardware.model.SharesLevel;
import com.vmware.vcenter.vdcs.CdromSpec;
import com.vmware.vcenter.vdcs.DiskControllerModel;
import com.vmware.vcenter.vdcs.FloppySpec;
import com.vmware.vcenter.vdcs.NicModel;
import com.vmware.vcenter.vdcs.SharesInfo;
import com.vmware.vcenter.vdcs.SoundCardModel;
import com.vmware.vcenter.vdcs.UsbControllerModel;
import com.vmware.vcenter.vdcs.VideoCardModel;
import com.vmware.vcenter.vdcs.VmPlatformSettingsModel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Mappings to convert hardware device data types to VM component types.
 */
public class HardwareDeviceEnums {

   /**
    * Obtains the value from the map or throws an assertion error if the value is not in the map.
    */
   private static<K, V> V getValue(Map<K, V> map, K key, String description) {
      // containsKey is checked before get so that a key mapped to null, such as the null network
      // adapter type, returns null instead of being reported as unexpected; an absent key raises
      // the error, and that includes null in a table with no null entry.
      if (map.containsKey(key)) {
         return map.get(key);
      } else {
         throw new AssertionError(new StringBuilder()
            .append("Unexpected ").append(description).append(": ").append(key)
            .toString());
      }
   }

   /**
    * Obtains the key from the map given a value, and throws an assertion error if the key is
    * not in the map.
    */
   private static<K, V> K getKey(Map<K, V> map, V value, String description) {
      // Scans entries in the map's iteration order and returns the first key whose value matches;
      // ObjectUtils.equals is null-safe, so a null value matches an entry stored with null. Every
      // table passed here has distinct values, so the first match is the only one.
      for (Map.Entry<K, V> entry : map.entrySet()) {
         if (ObjectUtils.equals(value, entry.getValue())) {
            return entry.getKey();
         }
      }

      // Reached when no value matches; the message prints the value's toString, so a TypePair
      // shows its type followed by " (client device)" when its flag is true.
      throw new AssertionError(new StringBuilder()
         .append("Unexpected ").append(description).append(" value: ").append(value)
         .toString());
   }

   // DiskControllerModel.DiskControllerType

   private static final HardwareDiskControllerTypeMap<DiskControllerModel.DiskControllerType>
      DISK_CONTROLLER_HW_TO_VM = new HardwareDiskControllerTypeMap<>();

   static {
      // A SCSI controller with no subtype maps to a null model type, so getDiskControllerType
      // returns null for it rather than failing, and the inverse lookups of a null model type
      // yield SCSI with a null subtype. IDE has no entry here, so any IDE pair raises the error.
      DISK_CONTROLLER_HW_TO_VM.put(DiskControllerType.SCSI, null, null);
      // SCSI BusLogic
      DISK_CONTROLLER_HW_TO_VM.put(DiskControllerType.SCSI,
         DiskControllerSubType.ScsiSubType.BUS_LOGIC,
         DiskControllerModel.DiskControllerType.BUS_LOGIC);
      // SCSI LsiLogicSas
      DISK_CONTROLLER_HW_TO_VM.put(DiskControllerType.SCSI,
         DiskControllerSubType.ScsiSubType.LSI_LOGIC_SAS,
         DiskControllerModel.DiskControllerType.LSI_LOGIC_SAS);
      // SCSI LsiLogicParallel
      DISK_CONTROLLER_HW_TO_VM.put(DiskControllerType.SCSI,
         DiskControllerSubType.ScsiSubType.LSI_LOGIC_PARALLEL,
         DiskControllerModel.DiskControllerType.LSI_LOGIC_PARALLEL);
      // SCSI ParaVirtualized
      DISK_CONTROLLER_HW_TO_VM.put(DiskControllerType.SCSI,
         DiskControllerSubType.ScsiSubType.PARA_VIRTUALIZED,
         DiskControllerModel.DiskControllerType.PARA_VIRTUALIZED);
      // SATA AHCI
      DISK_CONTROLLER_HW_TO_VM.put(DiskControllerType.SATA,
         DiskControllerSubType.SataSubType.AHCI,
         DiskControllerModel.DiskControllerType.AHCI);
      // NVME
      DISK_CONTROLLER_HW_TO_VM.put(DiskControllerType.NVME, null,
         DiskControllerModel.DiskControllerType.NVME);
   }

   public static DiskControllerModel.DiskControllerType getDiskControllerType(
      DiskControllerType hwType, DiskControllerSubType hwSubType
   ) {
      // The explicit containsKey check tells the (SCSI, null) entry, whose value is null, apart
      // from an unmapped pair such as (NVME, AHCI), which fails here.
      if (!DISK_CONTROLLER_HW_TO_VM.containsKey(hwType, hwSubType)) {
         throw new AssertionError(new StringBuilder()
            .append("Unexpected types: ")
            .append(hwType).append("/").append(hwSubType)
            .toString());
      }

      DiskControllerModel.DiskControllerType diskControllerType =
         DISK_CONTROLLER_HW_TO_VM.get(hwType, hwSubType);
      return diskControllerType;
   }

   /**
    * Returns the controller type of the entry holding vmType; e.g. AHCI gives SATA, BUS_LOGIC
    * gives SCSI and NVME gives NVME.
    */
   public static DiskControllerType getDiskControllerTypeInverse(
      DiskControllerModel.DiskControllerType vmType
   ) {
      // Checked first because getTypeKey returns null for a value it cannot find, and that null
      // would otherwise reach the caller silently.
      if (!DISK_CONTROLLER_HW_TO_VM.containsValue(vmType)) {
         throw new AssertionError(new StringBuilder()
            .append("Unexpected type: ")
            .append(vmType)
            .toString());
      }
      return DISK_CONTROLLER_HW_TO_VM.getTypeKey(vmType);
   }

   /**
    * Returns the subtype of the entry holding vmType: AHCI gives AHCI and PARA_VIRTUALIZED gives
    * PARA_VIRTUALIZED, but NVME gives null because NVME is stored without a subtype.
    */
   public static DiskControllerSubType getDiskControllerTypeInverseSub(
      DiskControllerModel.DiskControllerType vmType
   ) {
      // Needed because a null result alone cannot tell the NVME case from an unknown model type.
      if (!DISK_CONTROLLER_HW_TO_VM.containsValue(vmType)) {
         throw new AssertionError(new StringBuilder()
            .append("Unexpected type: ")
            .append(vmType)
            .toString());
      }
      return DISK_CONTROLLER_HW_TO_VM.getSubTypeKey(vmType);
   }

   // NicModel.NicType


   private static final Map<NetworkAdapterType, NicModel.NicType> NIC_TYPE_HW_TO_VM;
   static {
      NIC_TYPE_HW_TO_VM = new HashMap<>();

      // The null-to-null entry lets a missing adapter type convert to a null NIC type, and back
      // again, without an error.
      NIC_TYPE_HW_TO_VM.put(null, null);
      NIC_TYPE_HW_TO_VM.put(NetworkAdapterType.PCNET32, NicModel.NicType.PCNET32);
      NIC_TYPE_HW_TO_VM.put(NetworkAdapterType.E1000, NicModel.NicType.E1000);
      NIC_TYPE_HW_TO_VM.put(NetworkAdapterType.E1000E, NicModel.NicType.E1000E);
      NIC_TYPE_HW_TO_VM.put(NetworkAdapterType.VMXNET, NicModel.NicType.VMXNET);
      NIC_TYPE_HW_TO_VM.put(NetworkAdapterType.VMXNET2, NicModel.NicType.VMXNET2);
      NIC_TYPE_HW_TO_VM.put(NetworkAdapterType.VMXNET3, NicModel.NicType.VMXNET3);
   }

   private static final String NETWORK_ADAPTER_TYPE_DESCRIPTION = "network adapter type";

   public static NicModel.NicType getNicType(NetworkAdapterType networkAdapterType) {
      return getValue(NIC_TYPE_HW_TO_VM, networkAdapterType, NETWORK_ADAPTER_TYPE_DESCRIPTION);
   }

   public static NetworkAdapterType getNicTypeInverse(NicModel.NicType nicType) {
      return getKey(NIC_TYPE_HW_TO_VM, nicType, NETWORK_ADAPTER_TYPE_DESCRIPTION);
   }

   // CdromSpec.Type

   private static class TypePair<T> {
      private final T type;
      /**
       * Null is treated as false by equals, hashCode and toString, so an entry built with null
       * matches a spec whose flag is false or null.
       */
      private final Boolean clientDevice;

      public TypePair(T type, Boolean clientDevice) {
         this.type = type;
         this.clientDevice = clientDevice;
      }

      public T getType() {
         return type;
      }

      public Boolean getClientDevice() {
         return clientDevice;
      }

      @Override
      public int hashCode() {
         // Hashes the flag as Boolean.TRUE.equals(clientDevice) to stay consistent with equals;
         // hashing the raw Boolean would give different hashes to null and false, which equals
         // treats as the same.
         return new HashCodeBuilder()
            .append(type)
            .append(Boolean.TRUE.equals(clientDevice))
            .toHashCode();
      }

      @Override
      public boolean equals(Object obj) {
         if (obj instanceof TypePair) {
            TypePair<?> that = (TypePair<?>) obj;

            // Compares the type, then the flag folded to a primitive, so pair(ISO, null) equals
            // pair(ISO, false).
            return new EqualsBuilder()
               .append(this.type, that.type)
               .append(Boolean.TRUE.equals(this.clientDevice), Boolean.TRUE.equals(that.clientDevice))
               .isEquals();
         }
         return false;
      }

      @Override
      public String toString() {
         StringBuilder sb = new StringBuilder();

         sb.append(this.type);
         // Only a true flag adds the suffix; null and false print the type alone.
         if (Boolean.TRUE.equals(this.clientDevice)) {
            sb.append(" (client device)");
         }

         return sb.toString();
      }
   }

   private static<T> TypePair<T> pair(T type, Boolean clientDevice) {
      return new TypePair<>(type, clientDevice);
   }

   private static final Map<DriveSubType, TypePair<CdromSpec.Type>> CDROM_TYPE_HW_TO_VM;
   static {
      // A LinkedHashMap keeps insertion order, so getKey checks each remote entry before its local
      // counterpart. With the flag folded, no two values are equal, so this order does not change
      // the result.
      CDROM_TYPE_HW_TO_VM = new LinkedHashMap<>();

      // ISO stores a null flag, so getCdromSpec sets clientDevice to null for it, and the inverse
      // accepts an ISO spec whose flag is null or false.
      CDROM_TYPE_HW_TO_VM.put(DriveSubType.ISO,                 pair(CdromSpec.Type.ISO, null));
      CDROM_TYPE_HW_TO_VM.put(DriveSubType.REMOTE_ATAPI,        pair(CdromSpec.Type.ATAPI, true));
      CDROM_TYPE_HW_TO_VM.put(DriveSubType.ATAPI,               pair(CdromSpec.Type.ATAPI, false));
      CDROM_TYPE_HW_TO_VM.put(DriveSubType.REMOTE_PASSTHROUGH,  pair(CdromSpec.Type.PASSTHROUGH, true));
      CDROM_TYPE_HW_TO_VM.put(DriveSubType.PASSTHROUGH,         pair(CdromSpec.Type.PASSTHROUGH, false));
   }

   private static final String CDROM_TYPE_DESCRIPTION = "drive sub type";

   public static CdromSpec getCdromSpec(DriveSubType driveSubType) {
      TypePair<CdromSpec.Type> pair =
         getValue(CDROM_TYPE_HW_TO_VM, driveSubType, CDROM_TYPE_DESCRIPTION);

      CdromSpec.Type type = pair.getType();
      Boolean clientDevice = pair.getClientDevice();

      // The stored flag is copied as is; e.g. REMOTE_ATAPI gives type ATAPI with clientDevice
      // true, and PASSTHROUGH gives PASSTHROUGH with false.
      CdromSpec cdromSpec = new CdromSpec();
      cdromSpec.setType(type);
      cdromSpec.setClientDevice(clientDevice);

      return cdromSpec;
   }

   public static DriveSubType getCdromSpecInverse(CdromSpec cdromSpec) {
      // Rebuilds the pair from the spec so getKey can match it by value. For example, type
      // PASSTHROUGH with clientDevice null matches the false entry and returns PASSTHROUGH, while
      // ISO with true has no entry and raises the error. A null cdromSpec throws
      // NullPointerException here.
      TypePair<CdromSpec.Type> pair = pair(cdromSpec.getType(), cdromSpec.getClientDevice());

      DriveSubType driveSubType =
         getKey(CDROM_TYPE_HW_TO_VM, pair, CDROM_TYPE_DESCRIPTION);

      return driveSubType;
   }

   // UsbControllerModel.UsbControllerType

   private static final Map<USBControllerType, UsbControllerModel.UsbControllerType>
      USB_CONTROLLER_TYPE_HW_TO_VM;
   static {
      USB_CONTROLLER_TYPE_HW_TO_VM = new HashMap<>();

      // Only EHCI and XHCI are mapped, so getUsbControllerType raises the error for any other
      // hardware type, including null.
      USB_CONTROLLER_TYPE_HW_TO_VM.put(USBControllerType.EHCI, UsbControllerModel.UsbControllerType.EHCI);
      USB_CONTROLLER_TYPE_HW_TO_VM.put(USBControllerType.XHCI, UsbControllerModel.UsbControllerType.XHCI);
   }

   private static final String USB_CONTROLLER_TYPE_DESCRIPTION = "USB controller type";

   public static UsbControllerModel.UsbControllerType getUsbControllerType(USBControllerType hwType) {
      return getValue(USB_CONTROLLER_TYPE_HW_TO_VM, hwType, USB_CONTROLLER_TYPE_DESCRIPTION);
   }

   public static USBControllerType getUsbControllerTypeInverse(UsbControllerModel.UsbControllerType vmType) {
      // Checked before getKey, which would raise the error for UHCI; the result converts forward
      // to EHCI, so UHCI does not survive a round trip.
      if (UsbControllerModel.UsbControllerType.UHCI.equals(vmType)) {
         // UHCI has no hardware counterpart in the map; it is mapped to EHCI.
         return USBControllerType.EHCI;
      }

      return getKey(USB_CONTROLLER_TYPE_HW_TO_VM, vmType, USB_CONTROLLER_TYPE_DESCRIPTION);
   }

   // SoundCardModel.SoundCardType

   private static final Map<SoundCardType, SoundCardModel.SoundCardType> SC_TYPE_HW_TO_VM;
   static {
      SC_TYPE_HW_TO_VM = new HashMap<>();

      // The names differ only here: ENSONIQ converts to ENSONIQ1371, and the inverse turns
      // ENSONIQ1371 back into ENSONIQ.
      SC_TYPE_HW_TO_VM.put(SoundCardType.ENSONIQ, SoundCardModel.SoundCardType.ENSONIQ1371);
      SC_TYPE_HW_TO_VM.put(SoundCardType.HDAUDIO, SoundCardModel.SoundCardType.HDAUDIO);
      SC_TYPE_HW_TO_VM.put(SoundCardType.SOUNDBLASTER, SoundCardModel.SoundCardType.SOUNDBLASTER);
   }

   private static final String SOUND_CARD_TYPE_DESCRIPTION = "sound card type";

   public static SoundCardModel.SoundCardType getSoundCardType(SoundCardType hwType) {
      return getValue(SC_TYPE_HW_TO_VM, hwType, SOUND_CARD_TYPE_DESCRIPTION);
   }

   public static SoundCardType getSoundCardTypeInverse(SoundCardModel.SoundCardType vmType) {
      return getKey(SC_TYPE_HW_TO_VM, vmType, SOUND_CARD_TYPE_DESCRIPTION);
   }

   // FloppySpec.Type

   private static final Map<FloppyType, TypePair<FloppySpec.Type>> FLOPPY_TYPE_HW_TO_VM;
   static {
      FLOPPY_TYPE_HW_TO_VM = new HashMap<>();

      // DEVICE has both a local and a client-device entry, while IMAGE has only a local one. In
      // the inverse, a null flag matches the false entry, so DEVICE with null yields DEVICE and
      // IMAGE with true raises the error.
      FLOPPY_TYPE_HW_TO_VM.put(FloppyType.DEVICE, pair(FloppySpec.Type.DEVICE, false));
      FLOPPY_TYPE_HW_TO_VM.put(FloppyType.IMAGE, pair(FloppySpec.Type.IMAGE, false));
      FLOPPY_TYPE_HW_TO_VM.put(FloppyType.REMOTE_DEVICE, pair(FloppySpec.Type.DEVICE, true));
   }

   private static final String FLOPPY_TYPE_DESCRIPTION = "floppy type";

   public static FloppySpec getFloppySpec(FloppyType hwType) {
      TypePair<FloppySpec.Type> pair =
         getValue(FLOPPY_TYPE_HW_TO_VM, hwType, FLOPPY_TYPE_DESCRIPTION);

      FloppySpec.Type type = pair.getType();
      Boolean clientDevice = pair.getClientDevice();

      // Every floppy entry stores a non-null flag, so unlike the ISO CD-ROM case, clientDevice is
      // set to true or false.
      FloppySpec floppySpec = new FloppySpec();
      floppySpec.setType(type);
      floppySpec.setClientDevice(clientDevice);

      return floppySpec;
   }

   public static FloppyType getFloppySpecInverse(FloppySpec floppySpec) {
      // A null floppySpec throws NullPointerException here.
      TypePair<FloppySpec.Type> pair = pair(floppySpec.getType(), floppySpec.getClientDevice());

      return getKey(FLOPPY_TYPE_HW_TO_VM, pair, FLOPPY_TYPE_DESCRIPTION);
   }

   // HardwareVersion

   static final Map<HardwareVersion, VmPlatformSettingsModel.HardwareVersion> HARDWARE_VERSION_HW_TO_VM;
   static {
      // The field is package-private rather than private, so other classes in this package can
      // read this table directly.
      HARDWARE_VERSION_HW_TO_VM = new HashMap<>();

      // A version with no entry, or null, raises the error in either direction.
      HARDWARE_VERSION_HW_TO_VM.put(HardwareVersion.VMX4, VmPlatformSettingsModel.HardwareVersion.HW4);
      HARDWARE_VERSION_HW_TO_VM.put(HardwareVersion.VMX7, VmPlatformSettingsModel.HardwareVersion.HW7);
      HARDWARE_VERSION_HW_TO_VM.put(HardwareVersion.VMX8, VmPlatformSettingsModel.HardwareVersion.HW8);
      HARDWARE_VERSION_HW_TO_VM.put(HardwareVersion.VMX9, VmPlatformSettingsModel.HardwareVersion.HW9);
      HARDWARE_VERSION_HW_TO_VM.put(HardwareVersion.VMX10, VmPlatformSettingsModel.HardwareVersion.HW10);
      HARDWARE_VERSION_HW_TO_VM.put(HardwareVersion.VMX11, VmPlatformSettingsModel.HardwareVersion.HW11);
      HARDWARE_VERSION_HW_TO_VM.put(HardwareVersion.VMX12, VmPlatformSettingsModel.HardwareVersion.HW12);
      HARDWARE_VERSION_HW_TO_VM.put(HardwareVersion.VMX13, VmPlatformSettingsModel.HardwareVersion.HW13);
      HARDWARE_VERSION_HW_TO_VM.put(HardwareVersion.VMX14, VmPlatformSettingsModel.HardwareVersion.HW14);
      HARDWARE_VERSION_HW_TO_VM.put(HardwareVersion.VMX15, VmPlatformSettingsModel.HardwareVersion.HW15);
   }

   private static final String HARDWARE_VERSION_DESCRIPTION = "hardware version";

   public static VmPlatformSettingsModel.HardwareVersion getHardwareVersion(HardwareVersion hwVersion) {
      return getValue(HARDWARE_VERSION_HW_TO_VM, hwVersion, HARDWARE_VERSION_DESCRIPTION);
   }

   public static HardwareVersion getHardwareVersionInverse(VmPlatformSettingsModel.HardwareVersion vmHwVersion) {
      return getKey(HARDWARE_VERSION_HW_TO_VM, vmHwVersion, HARDWARE_VERSION_DESCRIPTION);
   }

   // VideoCardModel.RenderingMode

   private static final Map<VideoCardRenderType, VideoCardModel.RenderingMode>
      VIDEO_CARD_RENDER_TYPE_HW_TO_VM;
   static {
      VIDEO_CARD_RENDER_TYPE_HW_TO_VM = new HashMap<>();

      // Each render type maps to the mode of the same name; null has no entry and raises the
      // error.
      VIDEO_CARD_RENDER_TYPE_HW_TO_VM.put(VideoCardRenderType.AUTOMATIC, VideoCardModel.RenderingMode.AUTOMATIC);
      VIDEO_CARD_RENDER_TYPE_HW_TO_VM.put(VideoCardRenderType.SOFTWARE, VideoCardModel.RenderingMode.SOFTWARE);
      VIDEO_CARD_RENDER_TYPE_HW_TO_VM.put(VideoCardRenderType.HARDWARE, VideoCardModel.RenderingMode.HARDWARE);
   }

   private static final String VIDEO_CARD_RENDER_TYPE_DESCRIPTION = "video card render type";

   public static VideoCardModel.RenderingMode getVideoCardRenderType(VideoCardRenderType hwType) {
      return getValue(VIDEO_CARD_RENDER_TYPE_HW_TO_VM, hwType, VIDEO_CARD_RENDER_TYPE_DESCRIPTION);
   }

   public static VideoCardRenderType getVideoCardRenderTypeInverse(VideoCardModel.RenderingMode renderingMode) {
      return getKey(VIDEO_CARD_RENDER_TYPE_HW_TO_VM, renderingMode, VIDEO_CARD_RENDER_TYPE_DESCRIPTION);
   }

   // SharesInfo.SharesLevel

   private static final Map<SharesLevel, SharesInfo.SharesLevel>
      SHARES_LEVEL_HW_TO_VM;
   static {
      SHARES_LEVEL_HW_TO_VM = new HashMap<>();

      // Four one-to-one entries; a null level has no entry and raises the error in either
      // direction.
      SHARES_LEVEL_HW_TO_VM.put(SharesLevel.LOW, SharesInfo.SharesLevel.LOW);
      SHARES_LEVEL_HW_TO_VM.put(SharesLevel.NORMAL, SharesInfo.SharesLevel.NORMAL);
      SHARES_LEVEL_HW_TO_VM.put(SharesLevel.HIGH, SharesInfo.SharesLevel.HIGH);
      SHARES_LEVEL_HW_TO_VM.put(SharesLevel.CUSTOM, SharesInfo.SharesLevel.CUSTOM);
   }

   private static final String SHARES_LEVEL_DESCRIPTION = "shares level";

   public static SharesInfo.SharesLevel getSharesLevel(SharesLevel hwSharesLevel) {
      return getValue(SHARES_LEVEL_HW_TO_VM, hwSharesLevel, SHARES_LEVEL_DESCRIPTION);
   }

   public static SharesLevel getSharesLevelInverse(SharesInfo.SharesLevel sharesLevel) {
      // The values are distinct, so each VM shares level maps back to exactly one hardware level.
      return getKey(SHARES_LEVEL_HW_TO_VM, sharesLevel, SHARES_LEVEL_DESCRIPTION);
   }
}
