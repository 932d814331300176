/*
 * Converts USB controllers and devices between the request models (UsbControllerModel,
 * UsbDeviceModel, UsbDeviceSpec) and vSphere virtual-device objects, in both directions. On the
 * create path, createUsbControllerConfigSpecs turns a map keyed by controller type into add specs.
 * createUsbDeviceConfigSpec turns a map keyed by device id into add specs, binding each device to
 * a USB controller found among the device specs it is given, so controllers must already be in
 * that list. On the read path, getUsbControllers and getUsbDevices walk a VM's ConfigInfo hardware
 * and rebuild the models, with four fixed enum maps translating family and speed names. The
 * vMotion helpers split device maps on the host device's vmotionCompatible flag and stamp a host
 * name, which the remote-host backing then carries.
 */
package com.vmware.vdcs.vm;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.vdcs.UsbClientDeviceSpec;
import com.vmware.vcenter.vdcs.UsbControllerModel;
import com.vmware.vcenter.vdcs.UsbDeviceModel;
import com.vmware.vcenter.vdcs.UsbDeviceSpec;
import com.vmware.vcenter.vdcs.UsbHostDeviceSpec;
import com.vmware.vcenter.vdcs.VirtualMachineSpec;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualDeviceImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualUSBControllerImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualUSBImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualUSBXHCIControllerImpl;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.UsbInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualController;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualUSB;
import com.vmware.vim.binding.vim.vm.device.VirtualUSBController;
import com.vmware.vim.binding.vim.vm.device.VirtualUSBXHCIController;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean, yet every field and method is static, so callers can use it without
 * injection.
 */
@Component
public class UsbUtil {

   private static final Logger logger = LoggerHelper.getLogger(UsbUtil.class.getName());
   /**
    * Fixed key for a new UHCI/EHCI controller; it differs from the XHCI base below, so a new
    * controller of each kind can share one spec list without a key clash.
    */
   private static final int USB_CONTROLLER_CREATE_KEY_BASE = -7000;
   /**
    * New device keys are this base minus a running offset, so the first device gets -1, the next
    * -2, and so on across both device lists.
    */
   private static final int USB_DEVICE_CREATE_KEY_BASE = 0;
   private static final int USB_XHCI_CONTROLLER_CREATE_KEY_BASE = -14000;
   /**
    * Device id prefix for devices on a UHCI/EHCI controller; note that the XHCI prefix also
    * contains this text, so any test for the XHCI prefix must come first.
    */
   public static final String USB_DEVICE = "usb";
   public static final String USB_XHCI_DEVICE = "usb_xhci";
   /**
    * Applied to each device list separately, so one request can hold up to 20 non-XHCI and 20 XHCI
    * devices.
    */
   private static final int MAX_USBS = 20;

   /**
    * Used when reading devices back: maps the vim family constant, parsed from the device's family
    * strings, to the request-model family.
    */
   private static final Map<UsbInfo.Family, UsbDeviceSpec.Family> VimUsbFamilyToUsbFamily =
         ImmutableMap.<UsbInfo.Family, UsbDeviceSpec.Family> builder()
            .put(UsbInfo.Family.audio, UsbDeviceSpec.Family.AUDIO)
            .put(UsbInfo.Family.hid, UsbDeviceSpec.Family.HID)
            .put(UsbInfo.Family.hid_bootable, UsbDeviceSpec.Family.HID_BOOTABLE)
            .put(UsbInfo.Family.physical, UsbDeviceSpec.Family.PHYSICAL)
            .put(UsbInfo.Family.communication, UsbDeviceSpec.Family.COMMUNICATION)
            .put(UsbInfo.Family.imaging, UsbDeviceSpec.Family.IMAGING)
            .put(UsbInfo.Family.printer, UsbDeviceSpec.Family.PRINTER)
            .put(UsbInfo.Family.storage, UsbDeviceSpec.Family.STORAGE)
            .put(UsbInfo.Family.hub, UsbDeviceSpec.Family.HUB)
            .put(UsbInfo.Family.smart_card, UsbDeviceSpec.Family.SMART_CARD)
            .put(UsbInfo.Family.security, UsbDeviceSpec.Family.SECURITY)
            .put(UsbInfo.Family.video, UsbDeviceSpec.Family.VIDEO)
            .put(UsbInfo.Family.wireless, UsbDeviceSpec.Family.WIRELESS)
            .put(UsbInfo.Family.bluetooth, UsbDeviceSpec.Family.BLUETOOTH)
            .put(UsbInfo.Family.wusb, UsbDeviceSpec.Family.WUSB)
            .put(UsbInfo.Family.pda, UsbDeviceSpec.Family.PDA)
            .put(UsbInfo.Family.vendor_specific, UsbDeviceSpec.Family.VENDOR_SPECIFIC)
            .put(UsbInfo.Family.other, UsbDeviceSpec.Family.OTHER)
            .put(UsbInfo.Family.unknownFamily, UsbDeviceSpec.Family.UNKNOWN_FAMILY)
            .build();

   /**
    * Inverse of the map above, used when building a device; each of the 19 families maps to
    * exactly one vim constant and back.
    */
   private static final Map<UsbDeviceSpec.Family, UsbInfo.Family> UsbFamilyToVimUsbFamily =
         ImmutableMap.<UsbDeviceSpec.Family, UsbInfo.Family> builder()
            .put(UsbDeviceSpec.Family.AUDIO, UsbInfo.Family.audio)
            .put(UsbDeviceSpec.Family.HID, UsbInfo.Family.hid)
            .put(UsbDeviceSpec.Family.HID_BOOTABLE, UsbInfo.Family.hid_bootable)
            .put(UsbDeviceSpec.Family.PHYSICAL, UsbInfo.Family.physical)
            .put(UsbDeviceSpec.Family.COMMUNICATION, UsbInfo.Family.communication)
            .put(UsbDeviceSpec.Family.IMAGING, UsbInfo.Family.imaging)
            .put(UsbDeviceSpec.Family.PRINTER, UsbInfo.Family.printer)
            .put(UsbDeviceSpec.Family.STORAGE, UsbInfo.Family.storage)
            .put(UsbDeviceSpec.Family.HUB, UsbInfo.Family.hub)
            .put(UsbDeviceSpec.Family.SMART_CARD, UsbInfo.Family.smart_card)
            .put(UsbDeviceSpec.Family.SECURITY, UsbInfo.Family.security)
            .put(UsbDeviceSpec.Family.VIDEO, UsbInfo.Family.video)
            .put(UsbDeviceSpec.Family.WIRELESS, UsbInfo.Family.wireless)
            .put(UsbDeviceSpec.Family.BLUETOOTH, UsbInfo.Family.bluetooth)
            .put(UsbDeviceSpec.Family.WUSB, UsbInfo.Family.wusb)
            .put(UsbDeviceSpec.Family.PDA, UsbInfo.Family.pda)
            .put(UsbDeviceSpec.Family.VENDOR_SPECIFIC, UsbInfo.Family.vendor_specific)
            .put(UsbDeviceSpec.Family.OTHER, UsbInfo.Family.other)
            .put(UsbDeviceSpec.Family.UNKNOWN_FAMILY, UsbInfo.Family.unknownFamily)
            .build();

   /**
    * Request speed to vim speed; SUPER maps to the vim constant superSpeed and UNKNOWN to
    * unknownSpeed, so names do not simply change case.
    */
   private static final Map<UsbDeviceSpec.Speed, UsbInfo.Speed> SpeedTypeToVimSpeed =
         ImmutableMap.<UsbDeviceSpec.Speed, UsbInfo.Speed> builder()
            .put(UsbDeviceSpec.Speed.LOW, UsbInfo.Speed.low)
            .put(UsbDeviceSpec.Speed.FULL, UsbInfo.Speed.full)
            .put(UsbDeviceSpec.Speed.HIGH, UsbInfo.Speed.high)
            .put(UsbDeviceSpec.Speed.SUPER, UsbInfo.Speed.superSpeed)
            .put(UsbDeviceSpec.Speed.UNKNOWN, UsbInfo.Speed.unknownSpeed)
            .build();

   /**
    * Inverse of the speed map above, used when reading a device's speed strings back into the
    * model.
    */
   private static final Map<UsbInfo.Speed, UsbDeviceSpec.Speed> VimSpeedToSpeedType =
         ImmutableMap.<UsbInfo.Speed, UsbDeviceSpec.Speed> builder()
            .put(UsbInfo.Speed.low, UsbDeviceSpec.Speed.LOW)
            .put(UsbInfo.Speed.full, UsbDeviceSpec.Speed.FULL)
            .put(UsbInfo.Speed.high, UsbDeviceSpec.Speed.HIGH)
            .put(UsbInfo.Speed.superSpeed, UsbDeviceSpec.Speed.SUPER)
            .put(UsbInfo.Speed.unknownSpeed, UsbDeviceSpec.Speed.UNKNOWN)
            .build();

   /**
    * Enum.valueOf rejects a name with no matching constant by throwing IllegalArgumentException,
    * so the InvalidArgument below fires only for a vim constant that has no entry in the map.
    */
   private static UsbDeviceSpec.Family toUsbFamily(final String deviceFamily) {
      final UsbInfo.Family family = UsbInfo.Family.valueOf(deviceFamily);
      final UsbDeviceSpec.Family deviceClass = VimUsbFamilyToUsbFamily.get(family);
      if (deviceClass == null) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_usb_family,
               new Object[] { deviceFamily });
      }
      return deviceClass;
   }

   /**
    * Returns the vim constant's name as the string the device stores; for example SMART_CARD
    * becomes "smart_card".
    */
   private static String toVimUsbFamily(final UsbDeviceSpec.Family deviceFamily) {
      final UsbInfo.Family family = UsbFamilyToVimUsbFamily.get(deviceFamily);
      if (family == null) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_usb_family,
               new Object[] { deviceFamily });
      }
      return family.name();
   }

   /**
    * As with families, Enum.valueOf throws IllegalArgumentException for an unmatched name before
    * the map lookup is reached.
    */
   private static UsbDeviceSpec.Speed toUsbSpeedType(final String speed) {
      final UsbInfo.Speed vimUsbSpeed = UsbInfo.Speed.valueOf(speed);
      final UsbDeviceSpec.Speed usbSpeed = VimSpeedToSpeedType.get(vimUsbSpeed);
      if (usbSpeed == null) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_usb_speed,
               new Object[] { speed });
      }
      return usbSpeed;
   }

   /**
    * Returns the vim constant's name; for example SUPER becomes "superSpeed".
    */
   private static String toVimUsbSpeedType(final UsbDeviceSpec.Speed speed) {
      final UsbInfo.Speed vimUsbSpeed = SpeedTypeToVimSpeed.get(speed);
      if (vimUsbSpeed == null) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_usb_speed,
               new Object[] { speed });
      }
      return vimUsbSpeed.name();
   }

   /**
    * Utility method to create VirtualDeviceSpec for Add Controller.
    */
   public static List<VirtualDeviceSpec> createUsbControllerConfigSpecs(final Map<String, UsbControllerModel> usbControllerMap, final List<VirtualDeviceSpec> existingDeviceSpecList) {
      // Specs are emitted in a fixed order: UHCI (only when EHCI is absent), then XHCI, then EHCI.
      final List<VirtualDeviceSpec> usbControllerDeviceConfigSpec = new ArrayList<VirtualDeviceSpec>();
      // A null or empty map yields an empty list rather than null.
      if (usbControllerMap == null || usbControllerMap.size() == 0) {
         logger.debug("No USB controller specified as input");
         return usbControllerDeviceConfigSpec;
      }
      // Only the three type names can be keys, so a map larger than three cannot be valid.
      if (usbControllerMap.size() > 3) {
         //maximum 3 USB controllers only
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.too_many_usb_controller_specified, new Object[] {});
      }
      // Each key's type is written onto its model, so the key, not any type already set on the
      // model, decides the controller type; a key that names no UsbControllerType makes valueOf
      // throw IllegalArgumentException. The caller's models are changed in place.
      for (Map.Entry<String, UsbControllerModel> entry : usbControllerMap.entrySet()) {
         if (entry != null && entry.getValue() != null) {
            final UsbControllerModel usbController = entry.getValue();
            usbController.setType(UsbControllerModel.UsbControllerType.valueOf(entry.getKey()));
         }
      }
      final UsbControllerModel usbUhciController = usbControllerMap.get(UsbControllerModel.UsbControllerType.UHCI.name());
      final UsbControllerModel usbEhciController = usbControllerMap.get(UsbControllerModel.UsbControllerType.EHCI.name());
      final UsbControllerModel usbXhciController = usbControllerMap.get(UsbControllerModel.UsbControllerType.XHCI.name());

      // Controllers already present in the spec list are needed to reject an EHCI request when a
      // UHCI-style controller exists.
      final VirtualDevice[] existingVirtualDevices = HardwareUtil.getDeviceFromDeviceSpec(existingDeviceSpecList);

      //find existing USB controllers in the virtual device list
      final Map<UsbControllerModel.UsbControllerType, VirtualDevice> existingUsbControllerMap = findUsbControllers(existingVirtualDevices);
      // A UHCI controller with EHCI enabled sits under both the UHCI and EHCI keys, so it can
      // appear twice in this array; the lookups below return the first match, so this is harmless.
      final VirtualDevice[] existingUsbControllers = existingUsbControllerMap.values().toArray(new VirtualDevice[0]);

      //UHCI is added on its own only when no EHCI is requested; an EHCI controller carries the UHCI slot.
      if (usbUhciController != null && usbEhciController == null) {
         // The third argument is null because the UHCI slot is used only when it is folded into an
         // EHCI controller.
         final VirtualDeviceSpec newControllerSpec = createVirtualMachineUsbControllerAddSpec(existingUsbControllers, usbUhciController, null);
         usbControllerDeviceConfigSpec.add(newControllerSpec);
      }
      // XHCI is a separate controller object, so it is added whatever the other two requests are.
      if(usbXhciController != null) {
         final VirtualDeviceSpec newControllerSpec = createVirtualMachineUsbControllerAddSpec(existingUsbControllers, usbXhciController, null);
         usbControllerDeviceConfigSpec.add(newControllerSpec);
      }
      if(usbEhciController != null) {
         // Passing the UHCI model lets its slot number become the companion slot of the single
         // EHCI-enabled controller.
         final VirtualDeviceSpec newControllerSpec = createVirtualMachineUsbControllerAddSpec(existingUsbControllers, usbEhciController, usbUhciController);
         usbControllerDeviceConfigSpec.add(newControllerSpec);
      }
      return usbControllerDeviceConfigSpec;
   }

   /**
    * Creates a VirtualDeviceSpec to add USB Controller
    * @param usbController - USB Controller model
    */
   public static VirtualDeviceSpec createVirtualMachineUsbControllerAddSpec(final VirtualDevice[] existingVirtualDevices, final UsbControllerModel usbController, final UsbControllerModel usbUhciController) {
      VirtualDeviceSpec usbControllerDeviceConfigSpec = null;
      // Returns null rather than a spec when no model is given.
      if (usbController == null) {
         logger.debug("No USB controller to add");
         return null;
      }
      final VirtualController controller = createUsbController(existingVirtualDevices, usbController, usbUhciController);
      usbControllerDeviceConfigSpec = HardwareUtil.createDeviceConfigAddSpec(controller);
      logger.trace("Created USB controller device spec = {0}", usbControllerDeviceConfigSpec);
      return usbControllerDeviceConfigSpec;
   }

   /**
    * Creates a VirtualDeviceSpec to remove USB Controller
    */
   public static VirtualDeviceSpec createVirtualMachineUsbControllerRemoveSpec(final VirtualController usbController) {
      // A null controller gives null rather than a remove spec.
      if (usbController == null) {
         logger.debug("No Usb Controller to delete");
         return null;
      }
      return HardwareUtil.createDeviceConfigRemoveSpec(usbController);
   }

   /**
    * UHCI and EHCI both become one VirtualUSBController; EHCI only switches ehciEnabled on and
    * rearranges the slots. Example: EHCI requested at slot 34 with UHCI at slot 33 gives
    * ehciPciSlotNumber 34 and pciSlotNumber 33; with no UHCI model, pciSlotNumber becomes -1. XHCI
    * becomes a separate VirtualUSBXHCIController. A null type falls to the final branch and raises
    * InvalidArgument.
    */
   private static VirtualController createUsbController(final VirtualDevice[] existingVirtualDevices, final UsbControllerModel usbController,final UsbControllerModel usbUhciController) {

      VirtualController controller = null;
      if (UsbControllerModel.UsbControllerType.UHCI.equals(usbController.getType()) || UsbControllerModel.UsbControllerType.EHCI.equals(usbController.getType())) {
         final VirtualUSBController controllerObject = new VirtualUSBControllerImpl();
         VirtualUSBController.PciBusSlotInfo slotInfo = getUsbSlotInfo(usbController);
         //if usb controller type is EHCI, fail when a UHCI controller already exists in the virtual device list
         if (UsbControllerModel.UsbControllerType.EHCI.equals(usbController.getType())) {
            // The UHCI lookup matches any VirtualUSBController, with EHCI on or off, so any
            // existing controller of that kind blocks a new EHCI one.
            final VirtualDevice exitingUhciController = findUsbController(existingVirtualDevices, UsbControllerModel.UsbControllerType.UHCI) ;
            if (exitingUhciController != null) {
               throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.cannot_add_ehci_controller_while_uhci_controller_exist, new Object[] {});
            }
            controllerObject.setEhciEnabled(true);
            // The slot number from the EHCI model first went into pciSlotNumber; it is copied to
            // the EHCI field before that field is overwritten below.
            slotInfo.setEhciPciSlotNumber(slotInfo.getPciSlotNumber());
            if (usbUhciController != null) {
               final VirtualUSBController.PciBusSlotInfo uhciSlotInfo = getUsbSlotInfo(usbUhciController);
               slotInfo.setPciSlotNumber(uhciSlotInfo.getPciSlotNumber());
            } else {
               slotInfo.setPciSlotNumber(-1);
            }
         } else {
            controllerObject.setEhciEnabled(false);
         }
         controller = controllerObject;
         controller.setSlotInfo(slotInfo);
         // One fixed key suffices because this path builds at most one VirtualUSBController per
         // request.
         controller.setKey(USB_CONTROLLER_CREATE_KEY_BASE);
      } else if (UsbControllerModel.UsbControllerType.XHCI.equals(usbController.getType())) {
         controller = new VirtualUSBXHCIControllerImpl();
         // Unlike the UHCI path, a missing slot number here leaves the slot info null instead of
         // setting -1.
         final VirtualDevice.PciBusSlotInfo slotInfo = getSlotInfo(usbController);
         controller.setSlotInfo(slotInfo);
         controller.setKey(USB_XHCI_CONTROLLER_CREATE_KEY_BASE);
      } else{
         logger.error("unknown usb controller type: {0}", usbController.getType());
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_usb_controller_type, new Object[] {usbController.getType()});
      }
      return controller;
   }

   /**
    * A missing slot number becomes -1, and a null model gives null.
    */
   private static VirtualUSBController.PciBusSlotInfo getUsbSlotInfo(final UsbControllerModel usbController) {
      if (usbController == null) {
         return null;
      }
      final VirtualUSBController.PciBusSlotInfo slotInfo = new VirtualUSBControllerImpl.PciBusSlotInfoImpl();
      if (usbController.getPciSlotNumber() != null) {
         slotInfo.setPciSlotNumber(usbController.getPciSlotNumber().intValue());
      } else {
         slotInfo.setPciSlotNumber(-1);
      }
      return slotInfo;
   }

   /**
    * Returns null when no slot number is given, so no slot info is set on the device.
    */
   private static VirtualDevice.PciBusSlotInfo getSlotInfo(final UsbControllerModel usbController) {
      VirtualDevice.PciBusSlotInfo slotInfo = null;
      if (usbController != null && usbController.getPciSlotNumber() != null) {
         slotInfo = new VirtualDeviceImpl.PciBusSlotInfoImpl();
         slotInfo.setPciSlotNumber(usbController.getPciSlotNumber().intValue());
      }
      return slotInfo;
   }

   /**
    * One vim controller yields one or two models: a VirtualUSBController is always reported as
    * UHCI, plus an EHCI model when ehciEnabled is set; anything else is reported as XHCI. Example:
    * a controller with pciSlotNumber 33, ehciPciSlotNumber 34 and EHCI on gives an EHCI model at
    * slot 34 and a UHCI model at slot 33. This mirrors how createUsbController packs them.
    */
   private static List<UsbControllerModel> createUsbControllerModel(final VirtualController vimController) {
      final List<UsbControllerModel> usbControllers = new ArrayList<UsbControllerModel>();
      final UsbControllerModel usbController = new UsbControllerModel();
      usbController.setLabel(vimController.getDeviceInfo().getLabel());
      final VirtualDevice.PciBusSlotInfo pciBusSlotInfo = (VirtualDevice.PciBusSlotInfo) vimController.getSlotInfo();
      Long pciSlotNumber = null;
      // A slot of -1 reads back as null, the same value that getUsbSlotInfo turns into -1 on
      // create.
      if (pciBusSlotInfo != null && pciBusSlotInfo.getPciSlotNumber() != -1) {
         pciSlotNumber = Long.valueOf(pciBusSlotInfo.getPciSlotNumber());
      }
      usbController.setPciSlotNumber(pciSlotNumber);

      if (vimController instanceof VirtualUSBController) {
         usbController.setType(UsbControllerModel.UsbControllerType.UHCI);
         if (((VirtualUSBController) vimController).getEhciEnabled()) {
            final UsbControllerModel usbEhciController = new UsbControllerModel();
            usbEhciController.setLabel(usbController.getLabel());
            final VirtualUSBController.PciBusSlotInfo usbPciBusSlotInfo = ((VirtualUSBController.PciBusSlotInfo) vimController.getSlotInfo());
            Long ehciPciSlotNumber = null;
            if (usbPciBusSlotInfo != null && usbPciBusSlotInfo.getEhciPciSlotNumber() != null) {
               ehciPciSlotNumber = Long.valueOf(usbPciBusSlotInfo.getEhciPciSlotNumber().intValue());
            }
            usbEhciController.setPciSlotNumber(ehciPciSlotNumber);
            usbEhciController.setType(UsbControllerModel.UsbControllerType.EHCI);
            // The EHCI model is added first, so the UHCI model comes last in the list.
            usbControllers.add(usbEhciController);
         }
      } else {
         usbController.setType(UsbControllerModel.UsbControllerType.XHCI);
      }
      usbControllers.add(usbController);
      return usbControllers;
   }

   /** Gets USB controller details from the VM configuration, keyed by controller type.
    */
   public static Map<String, UsbControllerModel> getUsbControllers(final ConfigInfo configInfo) {
      // Keys are type names such as "UHCI"; if two controllers give the same type, the later one
      // in device order replaces the earlier.
      final Map<String, UsbControllerModel> usbMap = new HashMap<String, UsbControllerModel>();
      final VirtualDevice[] devices = configInfo.getHardware().getDevice();
      for (final VirtualDevice device : devices) {
         if (device instanceof VirtualUSBController || device instanceof VirtualUSBXHCIController) {
            final VirtualController usbControllerDevice = (VirtualController) device;
            //Adding UHCI and EHCI, or XHCI controller
            final List<UsbControllerModel> usbControllers = createUsbControllerModel(usbControllerDevice);
            for (final UsbControllerModel usbController : usbControllers) {
               usbMap.put(usbController.getType().name(), usbController);
            }
         }
      }
      return usbMap;
   }

   /**
    * Returns a virtual USB controller
    */
   public static VirtualController findUsbController(final VirtualDevice[] virtualDevices, final UsbControllerModel.UsbControllerType type) {
      // Returns the first match in array order, or null for a null array or no match. EHCI matches
      // only a VirtualUSBController with EHCI enabled, while UHCI matches any
      // VirtualUSBController.
      if (virtualDevices == null) {
         return null;
      }
      for (final VirtualDevice virtualDevice : virtualDevices) {
         if (virtualDevice instanceof VirtualUSBController && type.equals(UsbControllerModel.UsbControllerType.EHCI) && ((VirtualUSBController) virtualDevice).getEhciEnabled()){
            return (VirtualController) virtualDevice;
         } else if(virtualDevice instanceof VirtualUSBController && type.equals(UsbControllerModel.UsbControllerType.UHCI)){
            return (VirtualController) virtualDevice;
         } else if(virtualDevice instanceof VirtualUSBXHCIController && type.equals(UsbControllerModel.UsbControllerType.XHCI)){
            return (VirtualController) virtualDevice;
         }
      }
      return null;
   }

   /**
    * Only USB controllers are compared, so a key held by another device kind gives null.
    */
   private static VirtualController findUsbController(final VirtualDevice[] virtualDevices, final int key) {
      if (virtualDevices == null) {
         return null;
      }
      for (final VirtualDevice device : virtualDevices) {
         if (device instanceof VirtualUSBController || device instanceof VirtualUSBXHCIController) {
            final VirtualController controller = (VirtualController) device;
            if (controller.getKey() == key) {
               return controller;
            }
         }
      }
      return null;
   }

   /**
    * Picks the controller for a device id: an id containing "usb_xhci" prefers the first XHCI
    * controller, and any other id containing "usb" prefers the first UHCI/EHCI controller. When
    * the preferred kind is absent, the first controller of the other kind is returned. Example:
    * "usb_xhci1" with only a UHCI controller gets that UHCI controller, and "usb2" with only an
    * XHCI controller gets the XHCI one. An id without "usb" matches nothing and gives null.
    */
   private static VirtualController findUsbController(final VirtualDevice[] virtualDevices, final String deviceId) {
      if (virtualDevices == null) {
         return null;
      }
      final boolean xhciDevice = StringUtils.contains(deviceId, USB_XHCI_DEVICE);
      VirtualController fallback = null;
      for (final VirtualDevice virtualDevice : virtualDevices) {
         if (virtualDevice instanceof VirtualUSBXHCIController && (StringUtils.contains(deviceId, USB_DEVICE) || xhciDevice)) {
            if (xhciDevice) {
               return (VirtualController) virtualDevice;
            }
            if (fallback == null) {
               fallback = (VirtualController) virtualDevice;
            }
         } else if (virtualDevice instanceof VirtualUSBController && StringUtils.contains(deviceId, USB_DEVICE)) {
            if (!xhciDevice) {
               return (VirtualController) virtualDevice;
            }
            if (fallback == null) {
               fallback = (VirtualController) virtualDevice;
            }
         }
      }
      return fallback;
   }

   /**
    * Later controllers of the same type replace earlier ones, and an EHCI-enabled
    * VirtualUSBController is stored under both UHCI and EHCI.
    */
   private static Map<UsbControllerModel.UsbControllerType, VirtualDevice> findUsbControllers(final VirtualDevice[] virtualDevices) {
      final Map<UsbControllerModel.UsbControllerType, VirtualDevice> controllers = new HashMap<UsbControllerModel.UsbControllerType, VirtualDevice>();
      if (virtualDevices == null) {
         return controllers;
      }
      for (final VirtualDevice virtualDevice : virtualDevices) {
         if (virtualDevice instanceof VirtualUSBController) {
            controllers.put(UsbControllerModel.UsbControllerType.UHCI, virtualDevice);
            if (((VirtualUSBController) virtualDevice).getEhciEnabled()){
               controllers.put(UsbControllerModel.UsbControllerType.EHCI, virtualDevice);
            }
         } else if (virtualDevice instanceof VirtualUSBXHCIController) {
            controllers.put(UsbControllerModel.UsbControllerType.XHCI, virtualDevice);
         }
      }
      return controllers;
   }

   /**
    * Creates the add specs for the requested USB devices.
    *
    * @param usbMap - user requested usb device configuration
    * @param existingDeviceSpecList - existing device specs
    * @return list of usb device configuration specs
    */
   public static Collection<? extends VirtualDeviceSpec> createUsbDeviceConfigSpec(final Map<String, UsbDeviceModel> usbMap, final List<VirtualDeviceSpec> existingDeviceSpecList) {
      // Returns an empty list for a null or empty map.
      final List<VirtualDeviceSpec> usbDeviceConfigSpecs = new ArrayList<VirtualDeviceSpec>();
      if (usbMap == null || usbMap.isEmpty()) {
         logger.debug("No USB device specified as input");
         return usbDeviceConfigSpecs;
      }
      final Set<String> usb_keys = new HashSet<String>();
      final Set<String> usb_xhci_keys = new HashSet<String>();

      // Keys containing "usb_xhci" go to the XHCI list; every other key, including one without
      // "usb", goes to the plain list and is left to the id check below.
      for(String key:usbMap.keySet()) {
         if(key.contains(USB_XHCI_DEVICE)) {
            usb_xhci_keys.add(key);
         } else {
            usb_keys.add(key);
         }
      }

      // The sorted order fixes the order in which specs are emitted and the temporary keys they
      // receive.
      final SortedSet<String> usbKeys = HardwareUtil.sortDeviceKeys(usb_keys, USB_DEVICE);
      final SortedSet<String> usbXhciKeys = HardwareUtil.sortDeviceKeys(usb_xhci_keys, USB_XHCI_DEVICE);

      // Each list is checked on its own against MAX_USBS.
      if (usbKeys.size() > MAX_USBS || usbXhciKeys.size() > MAX_USBS) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_number_of_usbs, new Object[]{String.valueOf(MAX_USBS)});
      }

      if (!HardwareUtil.validateDeviceIdsForCreate(usbKeys, USB_DEVICE)){
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_device_ids, new Object[] {"USB devices"});
      }

      if (!HardwareUtil.validateDeviceIdsForCreate(usbXhciKeys, USB_XHCI_DEVICE)){
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_device_ids, new Object[] {"USB XHCI devices"});
      }

      // These specs must already include any controller being created in the same request, or a
      // device on it finds no controller.
      final VirtualDevice[] existingDeviceList = HardwareUtil.getDeviceFromDeviceSpec(existingDeviceSpecList);
      // The offset returned by the first call is passed into the second, so the XHCI keys continue
      // the count: two plain devices get -1 and -2, and the first XHCI device gets -3.
      int keyOffset = USB_DEVICE_CREATE_KEY_BASE;

      //schedule create USB device for usb controller
      keyOffset = addUsbDevicesToConfigSpec(usbKeys, usbMap, existingDeviceList, keyOffset, usbDeviceConfigSpecs);

      //schedule create USB Xhci Device for usb Xhci Controller
      addUsbDevicesToConfigSpec(usbXhciKeys, usbMap, existingDeviceList, keyOffset, usbDeviceConfigSpecs);

      return usbDeviceConfigSpecs;
   }

   /**
    * Adds the vMotion compatible USB devices of the VM spec to the config spec.
    */
   public static ConfigSpec addVmotionCompatibleUsbDeviceToConfigSpec(final ConfigSpec configSpec, final VirtualMachineSpec vmSpec, final String hostname) {
      // The existing changes are copied into a mutable list so new specs can be appended, and they
      // also serve as the place to look for USB controllers.
      List<VirtualDeviceSpec> virtualDeviceSpecs = new ArrayList<VirtualDeviceSpec>(Arrays.asList(configSpec.getDeviceChange()));

      // Only devices whose host device is flagged vMotion compatible are rebuilt here.
      final Map<String, UsbDeviceModel> vmotionCompatibleUsbDevices = UsbUtil.getVmotionCompatibleUsbDevices(vmSpec.getUsbDevices());
      if (!vmotionCompatibleUsbDevices.isEmpty()) {
         // The host name must be set before the specs are built, because the remote-host backing
         // reads it from the host device spec.
         UsbUtil.updateUsbDeviceModelsWithHostname(vmotionCompatibleUsbDevices, hostname);
         virtualDeviceSpecs.addAll(UsbUtil.createUsbDeviceConfigSpec(vmotionCompatibleUsbDevices, virtualDeviceSpecs));
         // The device changes are replaced only when something was added; the given configSpec is
         // changed and then returned.
         configSpec.setDeviceChange(virtualDeviceSpecs.toArray(new VirtualDeviceSpec[0]));
      }
      return configSpec;
   }

   /**
    * Keeps the entries whose host device flag is TRUE; client devices and unset flags are left
    * out. Every value must carry a spec.
    */
   public static Map<String, UsbDeviceModel> getVmotionCompatibleUsbDevices(final Map<String, UsbDeviceModel> usbDevices) {
      final Map<String, UsbDeviceModel> vmotionCompatibleUsbDevices = new HashMap<String, UsbDeviceModel>();
      if (usbDevices == null || usbDevices.isEmpty()) {
         logger.debug("No USB device specified as input");
         return vmotionCompatibleUsbDevices;
      }

      for ( final Map.Entry<String,UsbDeviceModel> entry : usbDevices.entrySet() ) {
         final UsbHostDeviceSpec hostDeviceSpec = entry.getValue().getSpec().getHostDevice();
         if( hostDeviceSpec != null &&  hostDeviceSpec.getVmotionCompatible() != null && hostDeviceSpec.getVmotionCompatible()){
            vmotionCompatibleUsbDevices.put(entry.getKey(), entry.getValue());
         }
      }
      return vmotionCompatibleUsbDevices;
   }

   /**
    * The complement of the filter above: no host device, an unset flag or false. The two filters
    * split any map into disjoint parts that cover every entry.
    */
   public static Map<String, UsbDeviceModel> getNonVmotionCompatibleUsbDevices(final Map<String, UsbDeviceModel> usbDevices) {
      final Map<String, UsbDeviceModel> nonVmotionCompatibleUsbDevices = new HashMap<String, UsbDeviceModel>();
      if (usbDevices == null || usbDevices.isEmpty()) {
         logger.debug("No USB device specified as input");
         return nonVmotionCompatibleUsbDevices;
      }

      for ( final Map.Entry<String,UsbDeviceModel> entry : usbDevices.entrySet() ) {
         final UsbHostDeviceSpec hostDeviceSpec = entry.getValue().getSpec().getHostDevice();
         if( (hostDeviceSpec == null) || (hostDeviceSpec.getVmotionCompatible() == null) || ( hostDeviceSpec.getVmotionCompatible() == false)){
            nonVmotionCompatibleUsbDevices.put(entry.getKey(), entry.getValue());
         }

      }
      return nonVmotionCompatibleUsbDevices;
   }

   /**
    * Returns on the first compatible device; false for a null or empty map.
    */
   public static boolean hasVmotionCompatible(final Map<String, UsbDeviceModel> usbDevices) {

      if (usbDevices == null || usbDevices.isEmpty()) {
         logger.debug("No USB device specified as input");
         return false;
      }

      for (final UsbDeviceModel usbDevice : usbDevices.values() ) {
         final UsbHostDeviceSpec hostDeviceSpec = usbDevice.getSpec().getHostDevice();
         if( hostDeviceSpec != null &&  hostDeviceSpec.getVmotionCompatible() != null && hostDeviceSpec.getVmotionCompatible()){
            return true;
         }

      }
      return false;
   }

   /**
    * Sets the host name on the host device specs held in the map, so the caller's models see the
    * change; non-compatible devices are left as they are.
    */
   public static void updateUsbDeviceModelsWithHostname(final Map<String, UsbDeviceModel> usbDevices, String hostName) {

      if (usbDevices == null || usbDevices.isEmpty()) {
         logger.debug("No USB device specified as input");
         return;
      }

      for (final UsbDeviceModel usbDevice : usbDevices.values() ) {
         final UsbHostDeviceSpec hostDeviceSpec = usbDevice.getSpec().getHostDevice();
         if( hostDeviceSpec != null &&  hostDeviceSpec.getVmotionCompatible() != null && hostDeviceSpec.getVmotionCompatible()){
            hostDeviceSpec.setHostName(hostName);
         }
      }
   }

   /**
    * For each key in set order, finds its controller or fails with InvalidArgument, records the
    * key as the model's device id, and adds an add spec. Each device key is the base minus the
    * pre-incremented offset: offset 0 gives -1. Returns the last offset used so the next call
    * continues from it.
    */
   private static int addUsbDevicesToConfigSpec(final Set<String> deviceKeys, final Map<String, UsbDeviceModel> usbMap, final VirtualDevice[] existingDeviceList, int keyOffset, final List<VirtualDeviceSpec> usbDeviceConfigSpecs) {

      for (final String key : deviceKeys) {
         final VirtualController controller = findUsbController(existingDeviceList, key);
         if (controller == null) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.cannot_add_usb_no_usb_controller_found, new Object[] { key});
         }

         final UsbDeviceModel usb = usbMap.get(key);
         // The device id is stored on the model because createUsbDevice derives the unit number
         // from it.
         usb.setDeviceId(key);
         final int controllerKey = controller.getKey();
         final int ukey = USB_DEVICE_CREATE_KEY_BASE - (++keyOffset);
         final VirtualDeviceSpec usbDeviceSpec = createUsbDevice(usb, controllerKey, ukey);
         usbDeviceConfigSpecs.add(usbDeviceSpec);
      }
      return keyOffset;
   }

   /**
    * Builds a VirtualUSB add spec from a model whose device id is already set. The connection
    * state overrides the default only when given.
    */
   private static VirtualDeviceSpec createUsbDevice(final UsbDeviceModel usbModel, final int controllerKey, final int key) {
      final VirtualDevice.ConnectInfo connectInfo = HardwareUtil.createDefaultVirtualDeviceConnectInfo();
      if (usbModel.getConnected() != null) {
         connectInfo.setConnected(usbModel.getConnected());
      }

      final VirtualUSB usbDevice = new VirtualUSBImpl();
      usbDevice.setKey(key);
      // A controller that exists already has a positive key and is linked here; a controller still
      // being created carries a negative key, and the device is then left with no controller key.
      if (controllerKey > 0) {
         usbDevice.setControllerKey(controllerKey);
      }
      Integer unitNumber = 0;
      // The XHCI prefix is tested first because "usb_xhci" also contains "usb"; the unit number
      // comes from the id with the matching prefix.
      if (usbModel.getDeviceId().contains(USB_XHCI_DEVICE)) {
         unitNumber = HardwareUtil.getKeyNumber(usbModel.getDeviceId(), USB_XHCI_DEVICE);
      } else {
         unitNumber = HardwareUtil.getKeyNumber(usbModel.getDeviceId(), USB_DEVICE);
      }
      usbDevice.setUnitNumber(unitNumber);
      usbDevice.setConnectable(connectInfo);

      final UsbDeviceSpec spec = usbModel.getSpec();
      final Long product = spec.getProduct();
      // Product and vendor are narrowed from Long to int with intValue; null stays null.
      usbDevice.setProduct((product == null ? null : product.intValue()));
      // A null speed or family list stays null on the device, while each listed value is converted
      // or rejected.
      usbDevice.setSpeed(getVimUsbSpeeds(spec.getSpeeds()));
      usbDevice.setFamily(getVimUsbFamilies(spec.getFamilies()));
      final Long vendor = spec.getVendor();
      usbDevice.setVendor(vendor == null ? null : vendor.intValue());
      final VirtualDevice.BackingInfo backing = createUsbDeviceBacking(usbModel);
      usbDevice.setBacking(backing);
      final VirtualDeviceSpec usbSpec = HardwareUtil.createDeviceConfigAddSpec(usbDevice);
      return usbSpec;
   }

   /**
    * Returns null when the model has no spec; a type that is neither host nor client, including
    * null, raises InvalidArgument.
    */
   private static VirtualDevice.BackingInfo createUsbDeviceBacking(final UsbDeviceModel usbModel) {
      final UsbDeviceSpec usbSpec = usbModel.getSpec();
      if (usbSpec == null) {
         return null;
      }
      if (UsbDeviceSpec.Type.PHYSICAL_ON_HOST.equals(usbSpec.getType())) {
         final UsbHostDeviceSpec hostSpec = usbSpec.getHostDevice();
         VirtualDevice.DeviceBackingInfo hostBackingInfo = null;
         // A vMotion-compatible host device gets a remote-host backing that carries the host name;
         // otherwise a plain USB backing is used.
         Boolean isVmotionCompatible = hostSpec.getVmotionCompatible();
         if (isVmotionCompatible != null && Boolean.TRUE.equals(isVmotionCompatible)) {
            hostBackingInfo = new VirtualUSBImpl.RemoteHostBackingInfoImpl();
            ((VirtualUSBImpl.RemoteHostBackingInfoImpl) hostBackingInfo).setHostname(hostSpec.getHostName());
            // The device name takes the form "path:<physical path>", which splitToMap later parses
            // back into a path entry.
            hostBackingInfo.setDeviceName("path:" + hostSpec.getPhysicalPath());
         } else {
            hostBackingInfo = new VirtualUSBImpl.USBBackingInfoImpl();
            hostBackingInfo.setDeviceName("path:" + hostSpec.getPhysicalPath());
         }
         return hostBackingInfo;
      } else if (UsbDeviceSpec.Type.PHYSICAL_ON_CLIENT.equals(usbSpec.getType())) {
         final UsbClientDeviceSpec clientSpec = usbSpec.getClientDevice();
         final VirtualUSBImpl.RemoteClientBackingInfoImpl clientBackingInfo = new VirtualUSBImpl.RemoteClientBackingInfoImpl();
         clientBackingInfo.setDeviceName("path:" + clientSpec.getPhysicalPath());
         // For a client device, the client name is stored as the backing's host name and read back
         // as the client name.
         clientBackingInfo.setHostname(clientSpec.getClientName());
         return clientBackingInfo;
      }
      throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.unknown_usb_type, new Object[] { usbSpec.getType() });
   }

   /**
    * Helper method to convert the vim USB devices of a VM to USB device models
    */
   public static Map<String, UsbDeviceModel> getUsbDevices(final ConfigInfo configInfo) {
      // Collects only VirtualUSB devices, but keeps the full device array so each one's controller
      // can be found by key.
      final VirtualDevice[] devices = configInfo.getHardware().getDevice();
      final List<VirtualUSB> usbDevices = new ArrayList<VirtualUSB>();
      for (final VirtualDevice device : devices) {
         if (device instanceof VirtualUSB) {
            usbDevices.add((VirtualUSB) device);
         }
      }
      return getUsbDevices(devices, usbDevices);
   }

   /**
    * Builds each device id from its controller kind plus unit number, the inverse of the parsing
    * in createUsbDevice: unit 3 on an XHCI controller gives "usb_xhci3", and unit 3 on any other
    * controller gives "usb3". Each device must have a controller key. Devices that produce the
    * same id replace earlier ones in the map.
    */
   private static Map<String, UsbDeviceModel> getUsbDevices(final VirtualDevice[] devices,
         final List<VirtualUSB> usbDevices) {
      final Map<String, UsbDeviceModel> usbMap = new HashMap<String, UsbDeviceModel>();
      for (final VirtualUSB usbDevice : usbDevices) {
         final UsbDeviceModel usb = new UsbDeviceModel();
         final VirtualController controller = findUsbController(devices, usbDevice.getControllerKey().intValue());
         // If no USB controller matches the key, the result is null, which fails this check, so
         // the device is given the "usb" prefix.
         if (controller instanceof VirtualUSBXHCIController) {
            usb.setDeviceId(USB_XHCI_DEVICE + usbDevice.getUnitNumber());
         } else {
            usb.setDeviceId(USB_DEVICE + usbDevice.getUnitNumber());
         }
         usb.setLabel(usbDevice.getDeviceInfo().getLabel());
         usb.setConnected(usbDevice.isConnected());

         // The spec is null for a device with no backing.
         usb.setSpec(createUsbDeviceSpec(usbDevice));
         usbMap.put(usb.getDeviceId(), usb);
      }
      return usbMap;
   }

   /**
    * A null array gives an empty list, while getVimUsbFamilies keeps null as null, so a null
    * family list reads back as empty.
    */
   private static List<UsbDeviceSpec.Family> getUsbFamilies(final String[] families) {
      final List<UsbDeviceSpec.Family> deviceFamilies = new ArrayList<UsbDeviceSpec.Family>();
      if (families == null) {
         return deviceFamilies;
      }
      for (final String family : families) {
         deviceFamilies.add(toUsbFamily(family));
      }
      return deviceFamilies;
   }

   /**
    * Null stays null; an unmapped family raises InvalidArgument.
    */
   private static String[] getVimUsbFamilies(final List<UsbDeviceSpec.Family> families) {
      if (families == null) {
         return null;
      }
      final List<String> usbFamilies = new ArrayList<String>();
      for (final UsbDeviceSpec.Family classType : families) {
         usbFamilies.add(toVimUsbFamily(classType));
      }
      return usbFamilies.toArray(new String[0]);
   }

   /**
    * A null array gives an empty list, the same asymmetry as for families.
    */
   private static List<UsbDeviceSpec.Speed> getUsbSpeeds(String[] speeds) {
      final List<UsbDeviceSpec.Speed> usbSpeeds = new ArrayList<UsbDeviceSpec.Speed>();
      if (speeds == null) {
         return usbSpeeds;
      }
      for (final String speed : speeds) {
         usbSpeeds.add(toUsbSpeedType(speed));
      }
      return usbSpeeds;
   }

   /**
    * Null stays null; each speed is converted by name, for example HIGH becomes "high".
    */
   private static String[] getVimUsbSpeeds(final List<UsbDeviceSpec.Speed> speeds) {
      if (speeds == null) {
         return null;
      }
      final List<String> vimUsbSpeeds = new ArrayList<String>();
      for (final UsbDeviceSpec.Speed speed : speeds) {
         vimUsbSpeeds.add(toVimUsbSpeedType(speed));
      }
      return vimUsbSpeeds.toArray(new String[0]);
   }

   /**
    * Rebuilds the request spec from a device's backing. A remote-client backing becomes a client
    * device, a remote-host backing becomes a host device with its host name and vmotionCompatible
    * true, and a plain USB backing becomes a host device with the flag false. Any other backing
    * comes from the VM's configuration rather than the request, so it is reported as
    * InternalServerError. Null device or backing gives null.
    */
   private static UsbDeviceSpec createUsbDeviceSpec(final VirtualUSB device) {
      if (device == null) {
         return null;
      }
      final VirtualDevice.BackingInfo backing = device.getBacking();
      if (backing == null) {
         return null;
      }

      final UsbDeviceSpec usbSpec = new UsbDeviceSpec();
      usbSpec.setDeviceName(device.getDeviceInfo().getSummary());
      usbSpec.setFamilies(getUsbFamilies(device.getFamily()));

      final Integer product = device.getProduct();
      usbSpec.setProduct(product == null ? null : product.longValue());
      final Integer vendor = device.getVendor();
      usbSpec.setVendor(vendor == null ? null : vendor.longValue());
      usbSpec.setSpeeds(getUsbSpeeds(device.getSpeed()));

      if (backing instanceof VirtualUSB.RemoteClientBackingInfo) {
         final VirtualUSB.RemoteClientBackingInfo clientBacking = (VirtualUSB.RemoteClientBackingInfo) backing;
         final UsbClientDeviceSpec clientSpec = new UsbClientDeviceSpec();
         // A device name such as "path:1/2" gives the map entry path=1/2; a name without a path
         // entry leaves the physical path null.
         final Map<String, String> deviceNameMap = splitToMap(clientBacking.getDeviceName());
         clientSpec.setPhysicalPath(deviceNameMap.get("path"));
         clientSpec.setClientName(clientBacking.getHostname());

         usbSpec.setType(UsbDeviceSpec.Type.PHYSICAL_ON_CLIENT);
         usbSpec.setClientDevice(clientSpec);
      } else if ((backing instanceof VirtualUSB.USBBackingInfo)
            || (backing instanceof VirtualUSB.RemoteHostBackingInfo)) {
         // Both backing kinds are device backings, so the device name is read the same way for
         // both.
         final VirtualDevice.DeviceBackingInfo deviceBacking = (VirtualDevice.DeviceBackingInfo) backing;
         final UsbHostDeviceSpec hostSpec = new UsbHostDeviceSpec();
         final Map<String, String> deviceNameMap = splitToMap(deviceBacking.getDeviceName());
         hostSpec.setPhysicalPath(deviceNameMap.get("path"));
         if (deviceBacking instanceof VirtualUSB.RemoteHostBackingInfo) {
            hostSpec.setHostName(((VirtualUSB.RemoteHostBackingInfo) deviceBacking).getHostname());
            hostSpec.setVmotionCompatible(true);
         } else {
            hostSpec.setVmotionCompatible(false);
         }

         usbSpec.setType(UsbDeviceSpec.Type.PHYSICAL_ON_HOST);
         usbSpec.setHostDevice(hostSpec);
      } else {
         throw VapiErrorBuilder.build(InternalServerError.class, MessageKeys.unknown_usb_type,
               new Object[] { backing.getClass() });
      }
      return usbSpec;
   }

   /**
    * Splits on spaces into chunks and each chunk on ':' into key and value, so "path:1/2" gives
    * {path=1/2}. A chunk that is not exactly key:value, or a repeated key, makes Guava throw
    * IllegalArgumentException.
    */
   private static Map<String, String> splitToMap(String in) {
      return Splitter.on(" ").withKeyValueSeparator(":").split(in);
   }
}
