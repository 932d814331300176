/*
 * Converts between the vAPI models for sound card, video card, CD-ROM and floppy devices and vim25
 * device objects, in both directions. On the create side, the device builders return new add specs
 * for the caller to merge. Each builder looks for a suitable controller among the devices in the
 * caller's existing spec list. When none is found, it adds a controller spec with a negative
 * temporary key, placed ahead of the devices that point to it through controllerKey. The sound and
 * video builders first delete any existing card of their type from the caller's list, so that list
 * must be non-null and mutable. Floppy ids are parsed, sorted by number, limited to two and
 * required to run floppy0, floppy1 without gaps. On the read side the ConfigInfo device array is
 * scanned and each backing is mapped back to its spec type, with unknown backings raising errors;
 * a blank or unknown vim25 hardware version maps to HW8.
 */
package com.vmware.vdcs.vm;

import com.google.common.collect.ImmutableMap;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.vdcs.CdromModel;
import com.vmware.vcenter.vdcs.CdromSpec;
import com.vmware.vcenter.vdcs.FloppyModel;
import com.vmware.vcenter.vdcs.FloppySpec;
import com.vmware.vcenter.vdcs.SoundCardModel;
import com.vmware.vcenter.vdcs.SoundCardSpec;
import com.vmware.vcenter.vdcs.VideoCardModel;
import com.vmware.vcenter.vdcs.VmPlatformSettingsModel;
import com.vmware.vim.binding.impl.vim.DescriptionImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualAHCIControllerImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualCdromImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualDeviceImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualDeviceSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualEnsoniq1371Impl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualFloppyImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualHdAudioCardImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualIDEControllerImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualPCIControllerImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualSIOControllerImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualSoundBlaster16Impl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualSoundCardImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualVideoCardImpl;
import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualAHCIController;
import com.vmware.vim.binding.vim.vm.device.VirtualCdrom;
import com.vmware.vim.binding.vim.vm.device.VirtualController;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice.BackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualEnsoniq1371;
import com.vmware.vim.binding.vim.vm.device.VirtualFloppy;
import com.vmware.vim.binding.vim.vm.device.VirtualHdAudioCard;
import com.vmware.vim.binding.vim.vm.device.VirtualIDEController;
import com.vmware.vim.binding.vim.vm.device.VirtualPCIController;
import com.vmware.vim.binding.vim.vm.device.VirtualSIOController;
import com.vmware.vim.binding.vim.vm.device.VirtualSoundBlaster16;
import com.vmware.vim.binding.vim.vm.device.VirtualSoundCard;
import com.vmware.vim.binding.vim.vm.device.VirtualVideoCard;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility to support Create or Update of a VM. Using the input data, we try to
 * create the corresponding device spec list
 */
public class HardwareUtil {

    private static final Logger LOG = LoggerHelper.getLogger(HardwareUtil.class.getName());

    /**
     * Negative keys mark devices that these specs create, and a new device refers to a new
     * controller by putting that temporary key in controllerKey. Floppy keys count down from this
     * base, so floppy1 gets -8000 - 1 = -8001.
     */
    private static final int FLOPPY_DEVICE_CREATE_KEY = -8000;
    public static final int DISK_DEVICE_CREATE_KEY = -100;
    public static final int DISK_CONTROLLER_DEVICE_CREATE_KEY = -200;
    /**
     * CD-ROM device keys start at this base minus the number of requested drives, so two drives
     * get -302 and -301.
     */
    private static final int CDROM_DEVICE_CREATE_KEY = -300;
    /**
     * New IDE or AHCI controllers made for CD-ROMs start at this base minus the drive count, and
     * the key moves up only when a controller is actually created.
     */
    private static final int AHCI_CONTROLLER_DEVICE_CREATE_KEY = -500;
    /**
     * The sound and video paths both use this key when they find no existing PCI controller.
     */
    private static final int PCI_CONTROLLER_DEVICE_CREATE_KEY = -600;
    /**
     * Key of the SIO controller that is created when floppies need one and none exists.
     */
    private static final int SIO_CONTROLLER_DEVICE_CREATE_KEY = -400;
    /**
     * The new sound card always gets this fixed key, so one call yields at most one sound card.
     */
    private static final int AUDIO_DEVICE_CREATE_KEY = -5000;
    public static final int NVDIMM_CONTROLLER_DEVICE_CREATE_KEY = -27000;
    public static final int NVDIMM_DEVICE_CREATE_KEY = -28000;
    public static final String FLOPPY_DEVICE = "floppy";
    /**
     * Subtracted from an existing floppy's key to rebuild its id, so key 8001 reads back as
     * floppy1.
     */
    private static final int FLOPPY_KEY_OFFSET = 8000;
    /**
     * Upper bound on floppy entries in one create request; a larger map is rejected with
     * InvalidArgument.
     */
    private static final int MAX_FLOPPIES = 2;
    /**
     * Type name set on the DynamicID values that point to ISO or floppy image files when devices
     * are read back.
     */
    private static final String DATASTORE_FILE = "com.vmware.vcenter.storage.DatastoreFile";
    /**
     * Two-way table between vAPI rendering modes and vim25 use3dRenderer strings;
     * populateVideoCard reads it forward and getRenderType searches it backward.
     */
    private static final Map<VideoCardModel.RenderingMode, String> VIDEO_CARD_RENDER_TYPES =
            ImmutableMap
                    .of(VideoCardModel.RenderingMode.AUTOMATIC, "automatic",
                            VideoCardModel.RenderingMode.HARDWARE, "hardware",
                            VideoCardModel.RenderingMode.SOFTWARE, "software");
    /**
     * Used when the input mode has no entry in the table, and when a device's renderer string is
     * not recognised.
     */
    private static final VideoCardModel.RenderingMode VIDEO_CARD_DEFAULT_RENDER_TYPE =
            VideoCardModel.RenderingMode.AUTOMATIC;

    /**
     * Find the list of devices of type deviceClass
     */
    private static <T extends VirtualDevice> Collection<VirtualDeviceSpec> findDeviceSpecsFromDeviceType(
            Collection<VirtualDeviceSpec> deviceSpecs, Class<T> deviceClass) {
        // Matching specs go into a new list, so the input collection is not changed here.
        Collection<VirtualDeviceSpec> result = new ArrayList<>();
        for (VirtualDeviceSpec deviceSpec : deviceSpecs) {
            VirtualDevice device = deviceSpec.getDevice();
            // isInstance is false for a null device, so a spec without a device is never matched.
            if (deviceClass.isInstance(device)) {
                result.add(deviceSpec);
            }
        }
        return result;
    }

    /**
     * Remove devices of type deviceClass from input devices
     */
    private static <T extends VirtualDevice> void removeDevicesOfType(
            Collection<VirtualDeviceSpec> deviceSpecs, Class<T> deviceClass) {

        // First get all devices of type deviceClass
        Collection<VirtualDeviceSpec> devicesOfType =
                findDeviceSpecsFromDeviceType(deviceSpecs, deviceClass);

        // Remove those devices if found
        if (devicesOfType.size() > 0) {
            LOG.debug("Will remove {0} devices of type {1}", new Object[]{ devicesOfType.size(),
                deviceClass.getSimpleName()});
            // removeAll relies on VirtualDeviceSpec equality and mutates the caller's collection,
            // so that collection must be modifiable. The removed specs are simply dropped; no
            // remove-operation spec is produced for them.
            deviceSpecs.removeAll(devicesOfType);
        }
    }

    /**
     * creates sound card and its controller if it does not exist
     */
    public static List<VirtualDeviceSpec> createSoundAndControllerDeviceConfigSpec(
        final SoundCardModel soundCard,
        List<VirtualDeviceSpec> existingDeviceSpecList) {
        // Holds only the new add specs; the caller merges them with its existing list.
        List<VirtualDeviceSpec> deviceSpecList = new ArrayList<>();

        // If an input sound card device is not specified, no need for further
        // processing
        if (soundCard == null) {
            LOG.debug("no sound card device specified as input");
            return deviceSpecList;
        }

        // Remove devices of type VirtualSoundCard from input
        removeDevicesOfType(existingDeviceSpecList, VirtualSoundCard.class);

        // Get sound card from input type
        VirtualSoundCard virtualSoundCard = getSoundCardFromType(soundCard.getType());

        // Create backing of sound card from spec information in soundCard
        BackingInfo backing = createSoundCardBacking(soundCard);
        // The backing is always a sound card DeviceBackingInfo, which is the only kind
        // createSoundCardSpec can read back.
        virtualSoundCard.setBacking(backing);

        // Configure the sound card device
        virtualSoundCard.setKey(AUDIO_DEVICE_CREATE_KEY);

        // Set PCI slot info for sound card device if present
        if (soundCard.getPciSlotNumber() != null) {
            // The model's slot number is narrowed to int; without a slot number no slot info is
            // set on the card.
            virtualSoundCard.setSlotInfo(
                new VirtualDeviceImpl.PciBusSlotInfoImpl(soundCard.getPciSlotNumber().intValue()));
        }

        // Check if a PCI controller exists, in case not make one
        VirtualDevice[] existingDeviceList = getDeviceFromDeviceSpec(existingDeviceSpecList);
        // Searches the specs that remain after the removal, and the first PCI controller found is
        // used.
        VirtualPCIController controller = findPCIController(existingDeviceList);
        if (controller == null) {
            // A new controller gets the temporary key -600, and its add spec goes into the result
            // ahead of the sound card spec, which refers to that key.
            controller = new VirtualPCIControllerImpl();
            controller.setKey(PCI_CONTROLLER_DEVICE_CREATE_KEY);
            VirtualDeviceSpec controllerSpec = createDeviceConfigAddSpec(controller);
            deviceSpecList.add(controllerSpec);
        }

        // Configure controller key for sound card device  
        virtualSoundCard.setControllerKey(controller.getKey());

        VirtualDeviceSpec soundCardDeviceSpec = createDeviceConfigAddSpec(virtualSoundCard);
        deviceSpecList.add(soundCardDeviceSpec);

        LOG.debug("created sound card and controller device specs = {0}", deviceSpecList);
        // The result holds one or two specs: an optional PCI controller add followed by the sound
        // card add.
        return deviceSpecList;
    }

    /**
     * Creates a sound card spec
     * 
     * @param virtualSoundCard
     */
    private static SoundCardSpec createSoundCardSpec(
        final VirtualSoundCard virtualSoundCard) {
        // Only DeviceBackingInfo backings can be read back; any other backing, null included,
        // fails the instanceof check and ends in InvalidArgument.
        VirtualDevice.BackingInfo virtualSoundCardBacking = virtualSoundCard.getBacking();
        SoundCardSpec soundCardSpec = new SoundCardSpec();
        if (virtualSoundCardBacking instanceof VirtualSoundCard.DeviceBackingInfo) {
            String deviceName = ((VirtualSoundCard.DeviceBackingInfo) virtualSoundCardBacking)
                    .getDeviceName();
            soundCardSpec.setDeviceName(deviceName);
            Boolean autoDetect = ((VirtualSoundCard.DeviceBackingInfo) virtualSoundCardBacking)
                    .getUseAutoDetect();
            soundCardSpec.setAutoDetect(autoDetect);
        } else {
            LOG.error("Unable to find backing type for sound card {0}.", virtualSoundCard);
            throw VapiErrorBuilder.build(InvalidArgument.class,
                    MessageKeys.invalid_sound_card_type, virtualSoundCard);
        }
        return soundCardSpec;
    }

    /**
     * Creates device backing for the sound card
     * 
     * @param soundCard
     */
    private static BackingInfo createSoundCardBacking(
        final SoundCardModel soundCard) {
        // A missing spec, or missing fields in it, default to an empty device name with
        // auto-detect on. For example, a spec with only deviceName set keeps that name and still
        // gets autoDetect true.
        SoundCardSpec soundCardSpec = soundCard.getSpec();
        VirtualSoundCardImpl.DeviceBackingInfoImpl backing = new VirtualSoundCardImpl.DeviceBackingInfoImpl();

        if (soundCardSpec == null) {
            backing.setDeviceName("");
            backing.setUseAutoDetect(true);
        } else {
            String deviceName = "";
            if (null != soundCardSpec.getDeviceName()) {
                deviceName = soundCardSpec.getDeviceName();
            }
            boolean autoDetect = true;
            if (null != soundCardSpec.getAutoDetect()) {
                autoDetect = soundCardSpec.getAutoDetect();
            }
            backing.setDeviceName(deviceName);
            backing.setUseAutoDetect(autoDetect);
        }
        return backing;
    }

    /**
     * Creates a new sound card device according to the input sound card type
     *
     * @param soundCardType
     * @return sound card device
     */
    private static VirtualSoundCard getSoundCardFromType(
            final SoundCardModel.SoundCardType soundCardType) {
        // A null type is rejected before the switch, which would otherwise fail on getEnumValue.
        if (soundCardType == null) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
                    MessageKeys.invalid_sound_card_type_null);
        }

        VirtualSoundCard virtualSoundCard = null;
        // Each known type maps to a fresh device instance; any other enum value falls to default
        // and raises InvalidArgument naming the type.
        switch (soundCardType.getEnumValue()) {
        case ENSONIQ1371:
            virtualSoundCard = new VirtualEnsoniq1371Impl();
            break;
        case HDAUDIO:
            virtualSoundCard = new VirtualHdAudioCardImpl();
            break;
        case SOUNDBLASTER:
            virtualSoundCard = new VirtualSoundBlaster16Impl();
            break;
        default:
            throw VapiErrorBuilder.build(InvalidArgument.class,
                    MessageKeys.invalid_sound_card_type, soundCardType);
        }
        return virtualSoundCard;
    }

    /**
     * Create a list of device spec for the input default controllers and devices
     *
     * @param defaultDevices
     */
    public static List<VirtualDeviceSpec> createDefaultDeviceConfigSpec(
            final VirtualDevice[] defaultDevices) {
        // Null or empty input gives an empty list; otherwise each device is wrapped unchanged in
        // one add spec, in array order.
        List<VirtualDeviceSpec> defaultDeviceSpecList = new ArrayList<>();

        if (defaultDevices == null || defaultDevices.length == 0) {
            return defaultDeviceSpecList;
        }

        for (VirtualDevice vd : defaultDevices) {
            VirtualDeviceSpec vds = createDeviceConfigAddSpec(vd);
            defaultDeviceSpecList.add(vds);
        }

        LOG.trace("created default device specs = {0}", defaultDeviceSpecList);
        return defaultDeviceSpecList;
    }

    /**
     * Creates an SIO controller device with default values
     */
    private static VirtualController createSIOController() {
        // Uses bus 0 and the temporary key -400; the add spec for this controller must go into the
        // same request so the floppy specs that reference the key can resolve.
        VirtualSIOController controller = new VirtualSIOControllerImpl();
        controller.setBusNumber(0);
        controller.setKey(SIO_CONTROLLER_DEVICE_CREATE_KEY);
        return controller;
    }

    /**
     * Gets the array of virtual devices for the corresponding list of device
     * specs
     *
     * @param existingDeviceSpecList
     */
    public static VirtualDevice[] getDeviceFromDeviceSpec(
            List<VirtualDeviceSpec> existingDeviceSpecList) {
        // A null list gives an empty array rather than null. Otherwise the array keeps list order
        // and holds whatever getDevice returns, nulls included.
        List<VirtualDevice> virtualDevices = new ArrayList<>();

        if (existingDeviceSpecList == null) {
            return virtualDevices.toArray(new VirtualDevice[virtualDevices.size()]);
        }

        for (VirtualDeviceSpec vds : existingDeviceSpecList) {
            virtualDevices.add(vds.getDevice());
        }
        return virtualDevices.toArray(new VirtualDevice[virtualDevices.size()]);
    }

    /**
     * Finds a IDE controller corresponding to the bus number from an input
     * virtual device array
     */
    private static VirtualIDEController findIDEController(
            VirtualDevice[] virtualDevices, int busNumber) {
        // Returns the first IDE controller whose bus number matches, or null; a null array also
        // gives null.
        if (virtualDevices == null) {
            return null;
        }

        for (VirtualDevice device : virtualDevices) {
            if (device instanceof VirtualIDEController) {
                VirtualIDEController controller = (VirtualIDEController) device;
                if (controller.getBusNumber() == busNumber) {
                    return controller;
                }
            }
        }
        return null;
    }

    /**
     * Finds a AHCI controller from an input virtual device array
     */
    private static VirtualAHCIController findAHCIController(
            VirtualDevice[] virtualDevices) {
        // Any AHCI controller matches regardless of its bus number, and the first one in array
        // order is returned.
        if (virtualDevices == null) {
            return null;
        }

        for (VirtualDevice device : virtualDevices) {
            if (device instanceof VirtualAHCIController) {
                return (VirtualAHCIController) device;
            }
        }
        return null;
    }

    /**
     * Finds a PCI controller from an input virtual device array
     */
    private static VirtualPCIController findPCIController(
            VirtualDevice[] virtualDevices) {
        // The first PCI controller in array order is returned, or null if there is none.
        if (virtualDevices == null) {
            return null;
        }

        for (VirtualDevice device : virtualDevices) {
            if (device instanceof VirtualPCIController) {
                return (VirtualPCIController) device;
            }
        }
        return null;
    }

    /**
     * Finds a SIO controller from an input virtual device array
     *
     * @param virtualDevices
     */
    private static VirtualSIOController findSIOController(
            VirtualDevice[] virtualDevices) {
        if (virtualDevices == null) {
            return null;
        }

        // Stops at the first SIO controller; the result stays null when the array has none.
        VirtualSIOController sioCtlr = null;
        for (VirtualDevice device : virtualDevices) {
            if (device instanceof VirtualSIOController) {
                sioCtlr = (VirtualSIOController) device;
                break;
            }
        }
        LOG.debug("VirtualSIOController found: {0}", sioCtlr);
        return sioCtlr;
    }

    /**
     * Creates floppy device from the input
     *
     * @param floppy
     * @param controllerKey
     */
    private static VirtualDeviceSpec createFloppyDevice(
            FloppyModel floppy, int controllerKey) {
        // Starts from the disconnected defaults and overrides only the flags that the input sets.
        VirtualDevice.ConnectInfo connectInfo = createDefaultVirtualDeviceConnectInfo();

        if (floppy.getConnected() != null) {
            connectInfo.setConnected(floppy.getConnected());
        }
        if (floppy.getStartConnected() != null) {
            connectInfo.setStartConnected(floppy.getStartConnected());
        }

        VirtualDevice floppyDevice = new VirtualFloppyImpl();
        // The number after the floppy prefix in the model's own device id picks the key, so
        // floppy0 gives -8000 and floppy1 gives -8001. A malformed id throws InvalidArgument from
        // getKeyNumber.
        Integer keyNumber = getKeyNumber(
                floppy.getDeviceId(), FLOPPY_DEVICE);

        floppyDevice.setKey(
                FLOPPY_DEVICE_CREATE_KEY - keyNumber.intValue());
        // controllerKey is the key of the SIO controller, either an existing controller or the
        // temporary -400.
        floppyDevice.setControllerKey(controllerKey);
        floppyDevice.setConnectable(connectInfo);

        BackingInfo backing = createFloppyBacking(floppy);
        floppyDevice.setBacking(backing);

        return createDeviceConfigAddSpec(floppyDevice);
    }

    /**
     * Creates device backing for the floppy device
     */
    private static BackingInfo createFloppyBacking(FloppyModel floppy) {
        // The backing is chosen from the spec type, with defaults for every field the input leaves
        // out.
        BackingInfo backing = null;
        FloppySpec floppySpec = floppy.getSpec();

        // Without a spec, the floppy gets a host device backing rather than a client one, built
        // with an empty name.
        if (floppySpec == null) {
            return createDefaultFloppyBacking(false);
        }

        switch (floppySpec.getType().getEnumValue()) {
        case IMAGE:
            // A missing file id becomes an empty file name.
            String fileId = floppySpec.getFileId() == null ? "" : floppySpec.getFileId().getId();
            backing = new VirtualFloppyImpl.ImageBackingInfoImpl(fileId, null, "");
            break;
        case DEVICE:
            String deviceName = floppySpec.getDeviceName() == null ? "" : floppySpec.getDeviceName();
            // For DEVICE, autoDetect defaults to false and clientDevice to true. An input with
            // neither set therefore yields a remote client device backing with auto-detect off.
            Boolean autoDetect = floppySpec.getAutoDetect() == null ? false : floppySpec
                    .getAutoDetect();
            Boolean clientDevice = floppySpec.getClientDevice() == null ? true : floppySpec
                    .getClientDevice();
            if (clientDevice) {
                VirtualFloppy.RemoteDeviceBackingInfo remoteDeviceBacking =
                        new VirtualFloppyImpl.RemoteDeviceBackingInfoImpl();
                remoteDeviceBacking.setDeviceName(deviceName);
                remoteDeviceBacking.setUseAutoDetect(autoDetect);
                backing = remoteDeviceBacking;
            } else {
                VirtualDevice.DeviceBackingInfo deviceBacking =
                        new VirtualFloppyImpl.DeviceBackingInfoImpl();
                deviceBacking.setDeviceName(deviceName);
                deviceBacking.setUseAutoDetect(autoDetect);
                backing = deviceBacking;
            }
            break;
        // _UNKNOWN is rejected explicitly with InvalidArgument naming the value.
        case _UNKNOWN:
            LOG.error("Invalid backing type {0} for floppy.", floppySpec.getType().getEnumValue());
            throw VapiErrorBuilder.build(InvalidArgument.class,
                    MessageKeys.unknown_floppy_type, floppySpec.getType().getEnumValue());
        // Any remaining enum value gets the default backing, chosen by the spec's clientDevice
        // flag.
        default:
            backing = createDefaultFloppyBacking(floppySpec.getClientDevice());
            break;
        }
        return backing;
    }

    /**
     * Creates default device backing for the floppy device
     */
    private static BackingInfo createDefaultFloppyBacking(boolean client) {
        // When client is true a remote device backing is built, otherwise a host device backing;
        // both are built with an empty string and true.
        BackingInfo backing;
        if (client) {
            backing = new VirtualFloppyImpl.RemoteDeviceBackingInfoImpl("", true);
        } else {
            backing = new VirtualFloppyImpl.DeviceBackingInfoImpl("", true);
        }
        return backing;
    }

    /**
     * Creates a list of device specs for the input floppy devices
     *
     * @param floppyMap
     * @param existingDeviceSpecList
     *            Existing device specs
     * @return the list of device specs
     */
    public static List<VirtualDeviceSpec> createFloppyDeviceConfigSpec(Map<String, FloppyModel> floppyMap,
            List<VirtualDeviceSpec> existingDeviceSpecList) {
        // The result lists the SIO controller add spec first, when one is created, followed by one
        // floppy add spec per key in numeric order.
        List<VirtualDeviceSpec> floppyDeviceConfigSpecs = new ArrayList<>();

        if (floppyMap == null || floppyMap.isEmpty()) {
            LOG.debug("no floppy device specified as input");
            return floppyDeviceConfigSpecs;
        }

        // The limit is checked on the map size before any id is parsed, so three entries fail even
        // if their ids are well formed.
        if (floppyMap.size() > MAX_FLOPPIES) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
                    MessageKeys.invalid_number_of_floppies, String.valueOf(MAX_FLOPPIES));
        }
        // Sorting parses each id's number, and ids that share a number compare equal, so they
        // collapse into one entry of the sorted set.
        SortedSet<String> keys = sortDeviceKeys(floppyMap.keySet(), FLOPPY_DEVICE);
        // Ids must be the prefix followed by 0, 1 and so on with no gap. For example, {floppy0,
        // floppy1} passes, while {floppy1} alone or {floppy0, floppy2} fails.
        if (!validateDeviceIdsForCreate(keys, FLOPPY_DEVICE)) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
                    MessageKeys.invalid_device_ids, FLOPPY_DEVICE + " devices");
        }

        VirtualDevice[] existingDeviceList = getDeviceFromDeviceSpec(existingDeviceSpecList);

        // Reuses the first existing SIO controller, or adds a new one to the result list before
        // any floppy is added.
        VirtualController controller = findControllerForPorts(
               existingDeviceList, floppyDeviceConfigSpecs);

        VirtualDeviceSpec virtualFloppyDevice = null;
        FloppyModel floppy = null;

        // Each entry is fetched by its map key, but the device key comes from the model's own
        // deviceId inside createFloppyDevice.
        for (String key : keys) {
            floppy = floppyMap.get(key);
            virtualFloppyDevice = createFloppyDevice(floppy, controller.getKey());
            floppyDeviceConfigSpecs.add(virtualFloppyDevice);
        }

        return floppyDeviceConfigSpecs;
    }

    /**
     * Find if an existing PCI controller exists, if not create one. Then apply
     * the input video card  to a new video card device and create a VirtualDevice
     * Config Spec.
     * 
     * @param videoCard
     * @param existingDeviceSpecList
     */
    public static List<VirtualDeviceSpec> createVideoAndControllerDeviceConfigSpec(
            VideoCardModel videoCard,
            List<VirtualDeviceSpec> existingDeviceSpecList) {
        // Existing video cards are dropped from the caller's list before the PCI lookup, so that
        // list must be non-null and modifiable. The result holds an optional PCI controller add
        // spec followed by the video card add spec.
        List<VirtualDeviceSpec> deviceSpecList = new ArrayList<>();

        // If an input video card device is not specified, no need for further
        // processing
        if (videoCard == null) {
            LOG.debug("no video card device specified as input");
            return deviceSpecList;
        }

        // Remove devices of type VirtualVideoCard from input
        removeDevicesOfType(existingDeviceSpecList, VirtualVideoCard.class);

        // Check if a PCI controller exists, in case not make one
        VirtualDevice[] existingDeviceList = getDeviceFromDeviceSpec(existingDeviceSpecList);
        VirtualPCIController controller =
                findPCIController(existingDeviceList);
        if (controller == null) {
            // Unlike the sound path, the new PCI controller here also gets bus number 0; it uses
            // the same temporary key -600.
            controller = new VirtualPCIControllerImpl();
            controller.setKey(PCI_CONTROLLER_DEVICE_CREATE_KEY);
            controller.setBusNumber(0);
            VirtualDeviceSpec controllerSpec = createDeviceConfigAddSpec(controller);
            deviceSpecList.add(controllerSpec);
        }

        VirtualVideoCard virtualCard = new VirtualVideoCardImpl();
        // populateVideoCard sets the renderer again from the input, so this value only stands
        // until that call.
        virtualCard.setUse3dRenderer("automatic");
        // Label and summary are both set to Video Card.
        Description deviceInfo =
            new DescriptionImpl("Video Card", "Video Card");
        virtualCard.setDeviceInfo(deviceInfo);
        // Points at the existing controller's key, or at -600 for the controller just added.
        virtualCard.setControllerKey(controller.getKey());

        populateVideoCard(virtualCard, videoCard);

        // No key is set on the video card device
        VirtualDeviceSpec videoCardDeviceSpec = createDeviceConfigAddSpec(virtualCard);
        deviceSpecList.add(videoCardDeviceSpec);

        LOG.debug("created video card and controller device specs = {0}", deviceSpecList);
        return deviceSpecList;
    }

    /**
     * Creates a list of device specs for the input cdrom devices
     *
     * @param cdRomMap
     * @param existingDeviceSpecList
     *            Existing device specs
     * @return the list of device specs
     */
    public static List<VirtualDeviceSpec> createCdRomAndControllerDeviceConfigSpec(
            Map<String, CdromModel> cdRomMap,
            List<VirtualDeviceSpec> existingDeviceSpecList) {

        List<VirtualDeviceSpec> deviceSpecList = new ArrayList<>();
        if (cdRomMap == null || cdRomMap.isEmpty()) {
            LOG.debug("no cdrom device specified as input");
            return deviceSpecList;
        }

        // Temporary negative keys for new cdrom devices and their controllers
        VirtualDevice[] existingDeviceList = getDeviceFromDeviceSpec(existingDeviceSpecList);
        // With n drives, device keys run from -300-n up to -301, and controller keys start at
        // -500-n. For n = 2 this gives drives -302 and -301 and at most controllers -502 and -501,
        // so all new keys stay negative and distinct.
        int deviceKey = CDROM_DEVICE_CREATE_KEY - cdRomMap.size();
        int controllerKey = AHCI_CONTROLLER_DEVICE_CREATE_KEY - cdRomMap.size();
        // Add missing IDE/AHCI controllers and cdrom devices
        for (CdromModel cdrom : cdRomMap.values()) {
            // Controller type, bus and unit come from the drive's device id through DiskUtil; any
            // type other than ide is handled as SATA through an AHCI controller.
            String type = DiskUtil.getDiskDeviceControllerType(cdrom.getDeviceId());
            Integer busNumber = DiskUtil.getDiskDeviceControllerBusNumber(cdrom.getDeviceId());
            Integer unitNumber = DiskUtil.getDiskDeviceUnitNumber(cdrom.getDeviceId());
            VirtualController controller;
            if ("ide".equals(type)) {
                // An IDE controller is reused only when its bus number matches the drive's bus
                // number.
                controller = findIDEController(existingDeviceList, busNumber);
                if (controller == null) {
                    controller = new VirtualIDEControllerImpl();
                    controller.setKey(controllerKey);
                    controller.setBusNumber(busNumber);
                    controller.setDeviceInfo(new DescriptionImpl(
                            "New IDE Controller", ""));
                    deviceSpecList.add(createDeviceConfigAddSpec(controller));
                    // Appending the new controller lets a later drive on the same bus find it
                    // instead of creating a second one.
                    existingDeviceList = ArrayUtils.add(existingDeviceList, controller);
                    // The controller key moves up only when a controller is created, so the keys
                    // stay dense.
                    controllerKey++;
                }
            } else {
                // Any existing AHCI controller is reused regardless of the requested bus number.
                controller = findAHCIController(existingDeviceList);
                if (controller == null) {
                    controller = new VirtualAHCIControllerImpl();
                    controller.setKey(controllerKey);
                    controller.setBusNumber(busNumber);
                    controller.setDeviceInfo(new DescriptionImpl(
                            "New SATA Controller", ""));
                    deviceSpecList.add(createDeviceConfigAddSpec(controller));
                    existingDeviceList = ArrayUtils.add(existingDeviceList, controller);
                    controllerKey++;
                }
            }
            VirtualDeviceSpec cdRomDeviceSpec = createCdRomDeviceConfigSpec(
                    cdrom, deviceKey, controller.getKey(), unitNumber);
            deviceSpecList.add(cdRomDeviceSpec);
            deviceKey++;
        }
        LOG.debug("created cdrom device specs = {0}", deviceSpecList);
        // Each controller add spec comes before the drive specs that reference it.
        return deviceSpecList;
    }

    /**
     * Get default Hardware version for VMs
     */
    public static VmPlatformSettingsModel.HardwareVersion getDefaultHardwareVersion() {
        // HW8 is also the fallback for blank or unrecognised vim25 versions.
        return VmPlatformSettingsModel.HardwareVersion.HW8;
    }

    /**
     * Get vAPI enum value corresponding to vim25 hardware version.
     */
    public static VmPlatformSettingsModel.HardwareVersion getVapiHardwareVersion(String vimHwVersion) {
        // isBlank also covers null, so the switch below never sees a null string.
        if (StringUtils.isBlank(vimHwVersion)) {
            VmPlatformSettingsModel.HardwareVersion defVersion = getDefaultHardwareVersion();
            LOG.debug("No VIM hardware version {0}, defaulting to {1}", vimHwVersion, defVersion);
            return defVersion;
        }

        // Exact vmx-NN strings map one to one, so vmx-13 gives HW13. Anything else, such as vmx-03
        // or vmx-16, falls through to the default.
        switch (vimHwVersion) {
            case "vmx-04":
                return VmPlatformSettingsModel.HardwareVersion.HW4;

            case "vmx-07":
                return VmPlatformSettingsModel.HardwareVersion.HW7;

            case "vmx-08":
                return VmPlatformSettingsModel.HardwareVersion.HW8;

            case "vmx-09":
                return VmPlatformSettingsModel.HardwareVersion.HW9;

            case "vmx-10":
                return VmPlatformSettingsModel.HardwareVersion.HW10;

            case "vmx-11":
                return VmPlatformSettingsModel.HardwareVersion.HW11;

            case "vmx-12":
                return VmPlatformSettingsModel.HardwareVersion.HW12;

            case "vmx-13":
                return VmPlatformSettingsModel.HardwareVersion.HW13;

            case "vmx-14":
                return VmPlatformSettingsModel.HardwareVersion.HW14;

            case "vmx-15":
                return VmPlatformSettingsModel.HardwareVersion.HW15;
        }

        VmPlatformSettingsModel.HardwareVersion defVersion = getDefaultHardwareVersion();
        LOG.debug("Unknown VIM hardware version {0}, defaulting to {1}", vimHwVersion,
                defVersion);
        return defVersion;
    }

    /**
     * Applies the settings of the input video card to the virtual video card.
     *
     * @param virtualCard
     * @param videoCard
     */
    private static void populateVideoCard(VirtualVideoCard virtualCard,
        VideoCardModel videoCard) {

        // check the video card input, individual fields
        // are not required
        if (videoCard.getEnable3dSupport() != null) {
            // A null enable3dSupport leaves the device's current value in place; graphics memory
            // and video RAM are copied as given, nulls included.
            virtualCard.setEnable3DSupport(videoCard.getEnable3dSupport());
        }
        virtualCard.setGraphicsMemorySizeInKB(videoCard.getGraphicsMemory());
        virtualCard.setVideoRamSizeInKB(videoCard.getVideoRam());
        // A missing display count means one display.
        if (videoCard.getNumDisplays() != null) {
            virtualCard.setNumDisplays(videoCard.getNumDisplays().intValue());
        } else {
            virtualCard.setNumDisplays(1);
        }
        if (videoCard.getAutoDetect() != null) {
            virtualCard.setUseAutoDetect(videoCard.getAutoDetect());
        }

        // Unmapped rendering modes fall back to the default renderer
        String use3dRenderer =
                VIDEO_CARD_RENDER_TYPES.get(videoCard.getRenderingMode());
        // A null rendering mode also looks up to null, since ImmutableMap.get returns null for a
        // null key, and so it also ends as automatic.
        if (use3dRenderer == null) {
            use3dRenderer = VIDEO_CARD_RENDER_TYPES
                    .get(VIDEO_CARD_DEFAULT_RENDER_TYPE);
        }
        virtualCard.setUse3dRenderer(use3dRenderer);
    }

    /**
     * Creates a VirtualDevice Config Spec corresponding to the cdrom
     *
     * @param cdRom
     * @param key
     * @param controllerKey
     * @param unitNumber
     */
    private static VirtualDeviceSpec createCdRomDeviceConfigSpec(CdromModel cdRom, int key,
            int controllerKey, int unitNumber) {
        // Callers pass the temporary negative keys; the assertion only runs when assertions are
        // enabled.
        assert key < 0 : "key is non-negative";
        VirtualDevice.ConnectInfo connectInfo =
                createDefaultVirtualDeviceConnectInfo();
        if (cdRom.getConnected() != null) {
            connectInfo.setConnected(cdRom.getConnected());
        }
        if (cdRom.getStartConnected() != null) {
            connectInfo.setStartConnected(cdRom.getStartConnected());
        }

        CdromSpec cdromSpec = cdRom.getSpec();
        // A null spec is allowed and yields the default remote passthrough backing.
        BackingInfo backing = createCdromBacking(cdromSpec);
        VirtualDevice cdRomDevice = new VirtualCdromImpl();
        cdRomDevice.setKey(key);
        cdRomDevice.setControllerKey(controllerKey);
        cdRomDevice.setConnectable(connectInfo);
        cdRomDevice.setBacking(backing);
        // unitNumber is the slot on the controller, taken from the drive's device id.
        cdRomDevice.setUnitNumber(unitNumber);
        cdRomDevice.setDeviceInfo(new DescriptionImpl("New CD/DVD Drive", ""));

        return createDeviceConfigAddSpec(cdRomDevice);
    }

    /**
     * Create a backing to be applied to cdrom
     *
     * @param cdromSpec
     * @return device backing
     */
    private static BackingInfo createCdromBacking(CdromSpec cdromSpec) {
        // The default uses an empty device name, auto-detect on and exclusive off, going by the
        // same argument order as the PASSTHROUGH branch below.
        if (cdromSpec == null) {
            return new VirtualCdromImpl.RemotePassthroughBackingInfoImpl("", true, false);
        }

        BackingInfo backing = null;
        // Missing deviceName and autoDetect default to an empty string and true for both
        // passthrough and ATAPI.
        String deviceName =
                cdromSpec.getDeviceName() == null ? "" : cdromSpec.getDeviceName();
        boolean autoDetect =
                cdromSpec.getAutoDetect() == null ? true : cdromSpec.getAutoDetect();

        switch (cdromSpec.getType().getEnumValue()) {
        case ISO:
            // The ISO backing takes the file id string as its file name, and the other two
            // arguments stay null.
            String fileName = cdromSpec.getFileId().getId();
            backing =
                    new VirtualCdromImpl.IsoBackingInfoImpl(fileName, null,
                            null);
            break;
        case PASSTHROUGH:
            // A missing exclusive flag is treated as false
            boolean exclusive =
                    cdromSpec.getExclusive() == null ? false : cdromSpec.getExclusive();
            // A clientDevice that is null or true selects the remote backing, and only an explicit
            // false selects the host backing. For example, clientDevice unset with exclusive true
            // gives a remote passthrough with exclusive on.
            if (!Boolean.FALSE.equals(cdromSpec.getClientDevice())) {
                backing =
                        new VirtualCdromImpl.RemotePassthroughBackingInfoImpl(
                                deviceName, autoDetect, exclusive);
            } else {
                backing =
                        new VirtualCdromImpl.PassthroughBackingInfoImpl(
                                deviceName, autoDetect, exclusive, "");
            }
            break;
        case ATAPI:
            if (!Boolean.FALSE.equals(cdromSpec.getClientDevice())) {
                backing =
                        new VirtualCdromImpl.RemoteAtapiBackingInfoImpl(
                                deviceName, autoDetect);
            } else {
                backing =
                        new VirtualCdromImpl.AtapiBackingInfoImpl(deviceName,
                                autoDetect, "");
            }
            break;
        // Any other type leaves the backing null.
        default:
            break;
        }
        return backing;
    }

    /**
     * Gets the backing information from the cdrom device and creates the vAPI
     * spec accordingly
     *
     * @param vmUri
     * @param cdrom
     */
    private static CdromSpec getCdromSpec(URI vmUri, VirtualCdrom cdrom) {
        // Maps each vim25 backing class back to a CdromSpec type plus a clientDevice flag. Atapi
        // and Passthrough are host backings (false), and their Remote variants are client backings
        // (true).
        CdromSpec spec = new CdromSpec();
        BackingInfo backing = cdrom.getBacking();
        if (backing instanceof VirtualCdrom.IsoBackingInfo) {
            VirtualCdrom.IsoBackingInfo backingInfo =
                    (VirtualCdrom.IsoBackingInfo) backing;
            spec.setType(CdromSpec.Type.ISO);
            DynamicID fileId = new DynamicID();
            // The ISO file name becomes a DynamicID typed as a datastore file.
            fileId.setType(DATASTORE_FILE);
            fileId.setId(backingInfo.getFileName());
            spec.setFileId(fileId);
        } else if (backing instanceof VirtualCdrom.AtapiBackingInfo) {
            VirtualCdrom.AtapiBackingInfo backingInfo =
                    (VirtualCdrom.AtapiBackingInfo) backing;
            spec.setType(CdromSpec.Type.ATAPI);
            spec.setClientDevice(false);
            spec.setAutoDetect(backingInfo.getUseAutoDetect());
            spec.setDeviceName(backingInfo.getDeviceName());
        } else if (backing instanceof VirtualCdrom.RemoteAtapiBackingInfo) {
            VirtualCdrom.RemoteAtapiBackingInfo backingInfo =
                    (VirtualCdrom.RemoteAtapiBackingInfo) backing;
            spec.setType(CdromSpec.Type.ATAPI);
            spec.setClientDevice(true);
            spec.setAutoDetect(backingInfo.getUseAutoDetect());
            spec.setDeviceName(backingInfo.getDeviceName());
        } else if (backing instanceof VirtualCdrom.PassthroughBackingInfo) {
            VirtualCdrom.PassthroughBackingInfo backingInfo =
                    (VirtualCdrom.PassthroughBackingInfo) backing;
            spec.setType(CdromSpec.Type.PASSTHROUGH);
            spec.setClientDevice(false);
            spec.setAutoDetect(backingInfo.getUseAutoDetect());
            spec.setDeviceName(backingInfo.getDeviceName());
            // Host passthrough always reports exclusive as false; only the remote variant reads
            // the flag from the backing.
            spec.setExclusive(false);
        } else if (backing instanceof VirtualCdrom.RemotePassthroughBackingInfo) {
            VirtualCdrom.RemotePassthroughBackingInfo backingInfo =
                    (VirtualCdrom.RemotePassthroughBackingInfo) backing;
            spec.setType(CdromSpec.Type.PASSTHROUGH);
            spec.setClientDevice(true);
            spec.setAutoDetect(backingInfo.getUseAutoDetect());
            spec.setDeviceName(backingInfo.getDeviceName());
            spec.setExclusive(backingInfo.isExclusive());
        } else {
            // Any other backing, null included, raises an InternalServerError naming the VM.
            LOG.error("Unexpected backing {0}", backing);
            throw VapiErrorBuilder.build(InternalServerError.class,
                    MessageKeys.unknown_cdrom_type, IdUtils.toVapiId(vmUri));
        }
        return spec;
    }

    /**
     * Returns a VirtualDeviceSpec that will add the device
     *
     * @param device
     */
    public static VirtualDeviceSpec createDeviceConfigAddSpec(VirtualDevice device) {
        // Only the operation and the device are set on the new spec.
        VirtualDeviceSpec spec = new VirtualDeviceSpecImpl();
        spec.setOperation(VirtualDeviceSpec.Operation.add);
        spec.setDevice(device);
        return spec;
    }

    /**
     * Same shape as the add spec, but with the edit operation.
     */
    private static VirtualDeviceSpec createDeviceConfigEditSpec(VirtualDevice device) {
        VirtualDeviceSpec spec = new VirtualDeviceSpecImpl();
        spec.setOperation(VirtualDeviceSpec.Operation.edit);
        spec.setDevice(device);
        return spec;
    }

    /**
     * Returns a VirtualDeviceSpec that will remove the device
     *
     * @param device
     */
    public static VirtualDeviceSpec createDeviceConfigRemoveSpec(VirtualDevice device) {
        // Only the operation and the device are set, as with the add spec.
        VirtualDeviceSpec spec = new VirtualDeviceSpecImpl();
        spec.setOperation(VirtualDeviceSpec.Operation.remove);
        spec.setDevice(device);
        return spec;
    }

    /**
     * Given a device id, get the key
     *
     * @param deviceId
     *            - device Id
     * @param device
     *            - prefix of the device Id
     * @return - key number
     */
    public static Integer getKeyNumber(final String deviceId,
            final String device) {
        // Parses the text after the first occurrence of the prefix, so floppy12 with prefix floppy
        // gives 12. Any exception from the substring or the parse, such as a null id or a
        // non-numeric tail, becomes InvalidArgument naming the id and prefix.
        try {
            return Integer.parseInt(deviceId.substring(deviceId.indexOf(device)
                    + device.length(), deviceId.length()));
        } catch (Exception e) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
                    MessageKeys.invalid_device_id, deviceId, device);
        }
    }

    /**
     * Returns the first existing SIO controller, or creates one and appends its add spec to the
     * given list as a side effect; callers read the key from the returned controller.
     */
    private static VirtualController findControllerForPorts(final VirtualDevice[] existingVirtualDevices,
            final List<VirtualDeviceSpec> portsConfigSpecs) {
        VirtualController controller = findSIOController(existingVirtualDevices);
        if (controller == null) {
            controller = createSIOController();
            portsConfigSpecs.add(createDeviceConfigAddSpec(controller));
        }
        return controller;
    }

    /**
     * Create a default virtual device Connection Info
     */
    public static VirtualDevice.ConnectInfo createDefaultVirtualDeviceConnectInfo() {
        // The guest may connect and disconnect the device, which starts out neither connected nor
        // connected at power-on until callers override these flags.
        VirtualDevice.ConnectInfo connectInfo = new VirtualDeviceImpl.ConnectInfoImpl();
        connectInfo.setAllowGuestControl(true);
        connectInfo.setConnected(false);
        connectInfo.setStartConnected(false);
        return connectInfo;
    }

    /**
     * Validate device ids for creation of selected type of device is
     * uninterrupted and has no gaps
     *
     * @param deviceIds
     * @param device
     * @return true if deviceIds are continuous, false otherwise
     */
    public static boolean validateDeviceIdsForCreate(SortedSet<String> deviceIds, String device) {
        // Copying a SortedSet keeps its comparator, so the numeric order from sortDeviceKeys
        // survives; a naturally ordered set would put floppy10 before floppy2.
        SortedSet<String> keys = new TreeSet<String>(deviceIds);

        // Each id's number must equal its position. With floppy0, floppy1 and floppy3, the third
        // check compares 3 against 2 and returns false. An empty set returns true.
        int i = 0;
        for (String devId : keys) {
            // Malformed ids throw InvalidArgument here instead of returning false.
            Integer key = getKeyNumber(devId, device);
            if (key != i) {
                return false;
            }
            i++;
        }

        return true;
    }

    /**
     * Sort device ids for creation of selected type of device
     */
    public static SortedSet<String> sortDeviceKeys(Set<String> deviceIds, String device) {
        // Orders ids by their parsed number. Ids with equal numbers, such as floppy1 and floppy01,
        // count as the same entry, so addAll keeps only the first one. Malformed ids throw
        // InvalidArgument during insertion.
        SortedSet<String> keys = new TreeSet<String>(new DeviceComparator(device));
        keys.addAll(deviceIds);
        return keys;
    }

    /**
     * Compares the device names represented as string according to the numbers
     * inside where the prefix is the device.
     */
    private static class DeviceComparator implements Comparator<String> {

        /**
         * The text before the number, passed to getKeyNumber for both ids.
         */
        private final String prefix;

        protected DeviceComparator(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public int compare(String deviceId1, String deviceId2) {
            // Every comparison parses both ids again, and the comparison is numeric, so floppy2
            // sorts before floppy10.
            Integer key1 = getKeyNumber(deviceId1, prefix);
            Integer key2 = getKeyNumber(deviceId2, prefix);
            if (key1.equals(key2)) {
                return 0;
            } else if (key1 > key2) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * Builds the id map from existing floppy devices. Each id is floppy plus the key minus 8000,
     * so key 8001 becomes floppy1, and when two devices map to the same id only the later one is
     * kept.
     */
    private static Map<String, FloppyModel> getFloppies(List<VirtualFloppy> floppies) {
        Map<String, FloppyModel> floppyMap = new HashMap<String, FloppyModel>();
        for (VirtualFloppy floppyDevice : floppies) {
            FloppyModel floppy = new FloppyModel();
            floppy.setConnected(floppyDevice.getConnectable().isConnected());
            floppy.setStartConnected(floppyDevice.getConnectable()
                    .isStartConnected());
            floppy.setDeviceId(FLOPPY_DEVICE
                    + (floppyDevice.getKey() - FLOPPY_KEY_OFFSET));
            floppy.setLabel(floppyDevice.getDeviceInfo().getLabel());
            // The backing is turned into a spec by setFloppyTypeAndBacking, which throws
            // InternalServerError for an unknown backing.
            floppy.setSpec(setFloppyTypeAndBacking(floppyDevice));
            floppyMap.put(floppy.getDeviceId(), floppy);
        }
        return floppyMap;
    }

    /**
     * Sets the type, in the Vim object, for Floppy backing and creates the Vapi
     * object
     *
     * @param floppy
     */
    private static FloppySpec setFloppyTypeAndBacking(VirtualFloppy floppy) {
        // Image backings become IMAGE with a datastore-file id. Host DeviceBackingInfo and
        // RemoteDeviceBackingInfo both become DEVICE, told apart by clientDevice being false or
        // true.
        VirtualDevice.BackingInfo virtualFloppyBacking = floppy.getBacking();
        FloppySpec floppySpec = new FloppySpec();
        if (virtualFloppyBacking instanceof VirtualFloppy.ImageBackingInfo) {
            String fileName =
                    ((VirtualFloppy.ImageBackingInfo) virtualFloppyBacking)
                            .getFileName();
            floppySpec.setType(FloppySpec.Type.IMAGE);
            DynamicID file = new DynamicID();
            file.setType(DATASTORE_FILE);
            file.setId(fileName);
            floppySpec.setFileId(file);
        } else if (virtualFloppyBacking instanceof VirtualDevice.DeviceBackingInfo) {
            floppySpec.setType(FloppySpec.Type.DEVICE);
            String deviceName =
                    ((VirtualDevice.DeviceBackingInfo) virtualFloppyBacking)
                            .getDeviceName();
            floppySpec.setDeviceName(deviceName);
            boolean autoDetect =
                    ((VirtualDevice.DeviceBackingInfo) virtualFloppyBacking)
                            .getUseAutoDetect();
            floppySpec.setAutoDetect(autoDetect);
            floppySpec.setClientDevice(false);
        } else if (virtualFloppyBacking instanceof VirtualFloppy.RemoteDeviceBackingInfo) {
            floppySpec.setType(FloppySpec.Type.DEVICE);
            String deviceName =
                    ((VirtualFloppy.RemoteDeviceBackingInfo) virtualFloppyBacking)
                            .getDeviceName();
            floppySpec.setDeviceName(deviceName);
            boolean autoDetect =
                    ((VirtualFloppy.RemoteDeviceBackingInfo) virtualFloppyBacking)
                            .getUseAutoDetect();
            floppySpec.setAutoDetect(autoDetect);
            floppySpec.setClientDevice(true);
        } else {
            // Any other backing, null included, raises an InternalServerError.
            throw VapiErrorBuilder.build(InternalServerError.class,
                    MessageKeys.unknown_floppy_type, floppy.getClass());
        }
        return floppySpec;
    }

    /**
     * From the existing VIM use3dRenderer find the rendering mode, in the vAPI
     * object
     *
     * @param use3dRenderer
     * @return renderingMode
     */
    private static VideoCardModel.RenderingMode getRenderType(
            final String use3dRenderer) {
        // Reverse lookup over the three table entries: hardware gives HARDWARE, while null or an
        // unknown string gives AUTOMATIC.
        for (Map.Entry<VideoCardModel.RenderingMode, String> entry : VIDEO_CARD_RENDER_TYPES
                .entrySet()) {
            if (entry.getValue().equals(use3dRenderer)) {
                return entry.getKey();
            }
        }
        return VIDEO_CARD_DEFAULT_RENDER_TYPE;
    }

    /**
     * Gets information about the video card
     *
     * @param videoCardDevice
     */
    private static VideoCardModel getVideoCard(
            VirtualVideoCard videoCardDevice) {
        // Copies the device fields one to one; getNumDisplays is unboxed here, so the device must
        // carry a display count.
        VideoCardModel videoCard = new VideoCardModel();
        videoCard.setEnable3dSupport(videoCardDevice.getEnable3DSupport());
        videoCard.setGraphicsMemory(videoCardDevice.getGraphicsMemorySizeInKB());
        videoCard.setVideoRam(videoCardDevice.getVideoRamSizeInKB());
        videoCard.setNumDisplays(videoCardDevice.getNumDisplays().longValue());
        videoCard.setAutoDetect(videoCardDevice.getUseAutoDetect());
        videoCard.setRenderingMode(getRenderType(videoCardDevice
                .getUse3dRenderer()));
        videoCard.setLabel(videoCardDevice.getDeviceInfo().getLabel());
        return videoCard;
    }

    /**
     * Gets information about the sound card.
     *
     * @param vmUri
     * @param soundCardDevice
     */
    private static SoundCardModel getSoundCard(URI vmUri, VirtualSoundCard soundCardDevice) { 

        // The type comes from the device class; any other sound card class raises an
        // InternalServerError naming the VM and the device.
        SoundCardModel soundCard = new SoundCardModel();
        if (soundCardDevice instanceof VirtualEnsoniq1371) {
            soundCard.setType(SoundCardModel.SoundCardType.ENSONIQ1371);
        } else if (soundCardDevice instanceof VirtualHdAudioCard) {
            soundCard.setType(SoundCardModel.SoundCardType.HDAUDIO);
        } else if (soundCardDevice instanceof VirtualSoundBlaster16) {
            soundCard.setType(SoundCardModel.SoundCardType.SOUNDBLASTER);
        } else {
            throw VapiErrorBuilder.build(InternalServerError.class, MessageKeys.unknown_soundcard_type,
                      IdUtils.toVapiId(vmUri), soundCardDevice);
        }

        // Slot info, when present, is read as PCI bus slot info and widened to a long slot number.
        if (soundCardDevice.getSlotInfo() != null) {
            soundCard.setPciSlotNumber((long) ((VirtualDevice.PciBusSlotInfo) soundCardDevice
                    .getSlotInfo()).getPciSlotNumber());
        }

        // The backing must be a DeviceBackingInfo, or createSoundCardSpec throws InvalidArgument.
        SoundCardSpec soundCardSpec = createSoundCardSpec(soundCardDevice);
        soundCard.setSpec(soundCardSpec);
        soundCard.setLabel(soundCardDevice.getDeviceInfo().getLabel());

        return soundCard;
    }

    /**
     * Gets information about the video card
     *
     * @param configInfo
     */
    public static VideoCardModel getVideoCard(ConfigInfo configInfo) {

        // Find the video card device
        VirtualDevice[] devices = configInfo.getHardware().getDevice();
        // Only the first video card in the device array is reported, and the result is null when
        // there is none.
        for (VirtualDevice device : devices) {
            if (device instanceof VirtualVideoCard) {
                VirtualVideoCard videoCardDevice = (VirtualVideoCard) device;
                return getVideoCard(videoCardDevice);
            }
        }
        // No video card present
        return null;
    }

    /**
     * Gets information about the sound card.
     *
     * @param vmUri
     * @param configInfo
     */
    public static SoundCardModel getSoundCard(URI vmUri, ConfigInfo configInfo) {
   
        // Find the sound card device
        VirtualDevice[] devices = configInfo.getHardware().getDevice();
        // Only the first sound card in the device array is reported, and the result is null when
        // there is none.
        for (VirtualDevice device : devices) {
            if (device instanceof VirtualSoundCard) {
                VirtualSoundCard soundCardDevice =
                        (VirtualSoundCard) device;
                return getSoundCard(vmUri, soundCardDevice);
            }
        }

        // No sound card present
        return null;
    }

    /**
     * Collects the drives, but passes the whole device array along so DiskUtil can resolve each
     * drive's id through its controller.
     */
    public static Map<String, CdromModel> getCdroms(URI vmUri, ConfigInfo configInfo) {
        VirtualDevice[] devices = configInfo.getHardware().getDevice();
        List<VirtualCdrom> cdromDevices = new ArrayList<>();
        for (VirtualDevice device : devices) {
            if (device instanceof VirtualCdrom) {
                cdromDevices.add((VirtualCdrom) device);
            }
        }
        Map<String, CdromModel> cdromMap = getCdroms(vmUri, cdromDevices, devices);
        return cdromMap;
    }

    /**
     * Filters the floppy devices in array order and hands them to the list overload.
     */
    public static Map<String, FloppyModel> getFloppies(URI vmUri, ConfigInfo configInfo) {
        VirtualDevice[] devices = configInfo.getHardware().getDevice();
        List<VirtualFloppy> floppyDevices = new ArrayList<>();
        for (VirtualDevice device : devices) {
            if (device instanceof VirtualFloppy) {
                floppyDevices.add((VirtualFloppy) device);
            }
        }

        Map<String, FloppyModel> floppyMap = getFloppies(floppyDevices);
        return floppyMap;
    }

    /**
     * The map key is the id that DiskUtil builds from the drive key and the full device array;
     * when drives share an id, only the last one is kept.
     */
    private static Map<String, CdromModel> getCdroms(
            URI vmUri, List<VirtualCdrom> cdromDevices, VirtualDevice[] devices) {

        Map<String, CdromModel> cdromMap = new HashMap<String, CdromModel>();

        for (VirtualCdrom cdromDevice : cdromDevices) {
            String deviceId = DiskUtil.getDiskDeviceId(
                    devices, cdromDevice.getKey());
            CdromModel cdrom = new CdromModel();
            cdrom.setDeviceId(deviceId);
            cdrom.setConnected(cdromDevice.getConnectable().isConnected());
            cdrom.setStartConnected(
                    cdromDevice.getConnectable().isStartConnected());
            // getCdromSpec throws an InternalServerError naming the VM when the backing is not
            // recognised.
            cdrom.setSpec(getCdromSpec(vmUri, cdromDevice));
            cdrom.setLabel(cdromDevice.getDeviceInfo().getLabel());
            cdromMap.put(deviceId, cdrom);
        }

        return cdromMap;
    }
}
