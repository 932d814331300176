// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.VirtualMachineSpec (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.StructBase;
import java.util.Map;

public class VirtualMachineSpec extends StructBase {
   public VmBiosModel getBios() { return (VmBiosModel) _get("bios"); }
   public void setBios(VmBiosModel bios) { _set("bios", bios); }
   public Map<String, CdromModel> getCdroms() { return (Map<String, CdromModel>) _get("cdroms"); }
   public void setCdroms(Map<String, CdromModel> cdroms) { _set("cdroms", cdroms); }
   public VmCustomizationSettingsModel getCustomizationSettings() { return (VmCustomizationSettingsModel) _get("customization_settings"); }
   public void setCustomizationSettings(VmCustomizationSettingsModel customizationSettings) { _set("customization_settings", customizationSettings); }
   public VmExtraSettingsModel getExtraSettings() { return (VmExtraSettingsModel) _get("extra_settings"); }
   public void setExtraSettings(VmExtraSettingsModel extraSettings) { _set("extra_settings", extraSettings); }
   public Map<String, FloppyModel> getFloppies() { return (Map<String, FloppyModel>) _get("floppies"); }
   public void setFloppies(Map<String, FloppyModel> floppies) { _set("floppies", floppies); }
   public Map<String, ParallelPortModel> getParallelPorts() { return (Map<String, ParallelPortModel>) _get("parallel_ports"); }
   public void setParallelPorts(Map<String, ParallelPortModel> parallelPorts) { _set("parallel_ports", parallelPorts); }
   public VmPlatformSettingsModel getPlatformSettings() { return (VmPlatformSettingsModel) _get("platform_settings"); }
   public void setPlatformSettings(VmPlatformSettingsModel platformSettings) { _set("platform_settings", platformSettings); }
   public Map<String, SerialPortModel> getSerialPorts() { return (Map<String, SerialPortModel>) _get("serial_ports"); }
   public void setSerialPorts(Map<String, SerialPortModel> serialPorts) { _set("serial_ports", serialPorts); }
   public SoundCardModel getSoundCard() { return (SoundCardModel) _get("sound_card"); }
   public void setSoundCard(SoundCardModel soundCard) { _set("sound_card", soundCard); }
   public Map<String, UsbControllerModel> getUsbControllers() { return (Map<String, UsbControllerModel>) _get("usb_controllers"); }
   public void setUsbControllers(Map<String, UsbControllerModel> usbControllers) { _set("usb_controllers", usbControllers); }
   public Map<String, UsbDeviceModel> getUsbDevices() { return (Map<String, UsbDeviceModel>) _get("usb_devices"); }
   public void setUsbDevices(Map<String, UsbDeviceModel> usbDevices) { _set("usb_devices", usbDevices); }
   public VmVAppModel getVappVm() { return (VmVAppModel) _get("vapp_vm"); }
   public void setVappVm(VmVAppModel vappVm) { _set("vapp_vm", vappVm); }
   public VideoCardModel getVideoCard() { return (VideoCardModel) _get("video_card"); }
   public void setVideoCard(VideoCardModel videoCard) { _set("video_card", videoCard); }
   public VirtualMachineModel getVm() { return (VirtualMachineModel) _get("vm"); }
   public void setVm(VirtualMachineModel vm) { _set("vm", vm); }
   public VmComputeModel getVmCompute() { return (VmComputeModel) _get("vm_compute"); }
   public void setVmCompute(VmComputeModel vmCompute) { _set("vm_compute", vmCompute); }
   public VmNetworkingModel getVmNetworking() { return (VmNetworkingModel) _get("vm_networking"); }
   public void setVmNetworking(VmNetworkingModel vmNetworking) { _set("vm_networking", vmNetworking); }
   public VmStorageModel getVmStorage() { return (VmStorageModel) _get("vm_storage"); }
   public void setVmStorage(VmStorageModel vmStorage) { _set("vm_storage", vmStorage); }
}
