package com.vmware.vdcs.vm;

import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.nsx.impl.NetworkImpl;
import com.vmware.vcenter.nsx.impl.PortImpl;
import com.vmware.vcenter.nsx.model.DeviceNetworkBacking;
import com.vmware.vcenter.nsx.model.DistributedVirtualPortBackingInfo;
import com.vmware.vcenter.nsx.model.NetworkBackingResult;
import com.vmware.vcenter.nsx.model.OpaqueNetworkBackingInfo;
import com.vmware.vcenter.nsx.model.PortModel;
import com.vmware.vcenter.vdcs.NicModel;
import com.vmware.vcenter.vdcs.VirtualMachineTypes;
import com.vmware.vcenter.vdcs.VmNetworkingModel;
import com.vmware.vim.binding.impl.vim.dvs.PortConnectionImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualDeviceImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualDeviceSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualE1000Impl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualE1000eImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualEthernetCardImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualPCNet32Impl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualVmxnet2Impl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualVmxnet3Impl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualVmxnetImpl;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.GuestOsDescriptor;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Utility functions for network
 */
public class NetworkUtil {
    private static final Logger logger = LoggerHelper.getLogger(NetworkUtil.class.getName());
    private static PortImpl portService;
    private static NetworkImpl networkService;
    private static final int NIC_DEVICE_OFFSET = -4000;
    public static final String NIC = "ethernet";
    public static final String DEFAULT_OS_ID = "otherGuest";
    public static final String BLANK_CONNECTION = "empty";
    public static final String NULL_CONNECTION = "null";

    public static VcVimHandleFactory vcVimHandleFactory;

    /**
     * These instance setters fill static fields. The static methods that use the port, network or
     * handle services only work after the container has created and wired an instance of this
     * class.
     */
    @Autowired
    public void setPortService(PortImpl portService) {
        NetworkUtil.portService = portService;
    }

    @Autowired
    public void setNetworkService(NetworkImpl networkService) {
        NetworkUtil.networkService = networkService;
    }

    @Autowired
    public void setVcVimHandleFactory(VcVimHandleFactory vcVimHandleFactory) {
        NetworkUtil.vcVimHandleFactory = vcVimHandleFactory;
    }

    private static Map<String, String> getNetwotkIdToComputeResMorefMap(
                                                       Collection<NicModel> nicModels,
                                                       ManagedObjectReference clusterMoRef) {
        // Null or empty input yields null rather than an empty map. NICs whose connection is null
        // are left out.
        if (nicModels != null && nicModels.size() != 0) {
            Map<String, String> netwotkIdToComputeResMorefMap = new HashMap<>();
            String clusterMorefStr = IdUtils.toVapiId(clusterMoRef);

            // create the map for network service
            for (NicModel nicModel : nicModels) {
                String connection = nicModel.getConnection();
                // handle case for null connection
                if (connection != null) {
                    // Every connection maps to the same cluster id. NICs sharing a connection
                    // collapse into one entry, so each distinct network appears once in the
                    // request.
                    netwotkIdToComputeResMorefMap.put(nicModel.getConnection(),
                                                      clusterMorefStr);
                }
            }
            return netwotkIdToComputeResMorefMap;
        }
        return null;
    }

    /**
     * Maps a backing result from the network service to the vim backing for the card. Only
     * Network, DistributedVirtualPortgroup and OpaqueNetwork are supported; any other type throws
     * InvalidArgument.
     */
    private static VirtualDevice.BackingInfo convertToVimNetworkBacking(NetworkBackingResult networkBackingResult) {
        DeviceNetworkBacking deviceNetworkBacking = networkBackingResult.getDeviceNetworkBacking();
        DeviceNetworkBacking.BackingNetworkType networkBackingType = deviceNetworkBacking.getBackingType();
        switch (networkBackingType) {

            case Network: {
                String deviceName = deviceNetworkBacking.getNetworkBackingInfo().getDeviceName();
                VirtualEthernetCard.NetworkBackingInfo networkBackingInfo =
                    new VirtualEthernetCardImpl.NetworkBackingInfoImpl();
                networkBackingInfo.setDeviceName(deviceName);
                return networkBackingInfo;
            }

            case DistributedVirtualPortgroup: {
                DistributedVirtualPortBackingInfo nsxDistributedVirtualPortBackingInfo =
                                deviceNetworkBacking.getDvPortBackingInfo();
                String switchUuid = nsxDistributedVirtualPortBackingInfo.getSwitchUuid();
                String portGroupKey = nsxDistributedVirtualPortBackingInfo.getPortgroupKey();
                VirtualEthernetCard.DistributedVirtualPortBackingInfo distributedVirtualPortBackingInfo =
                    new VirtualEthernetCardImpl.DistributedVirtualPortBackingInfoImpl();

                // The PortConnection must exist before its fields are set through getPort(); only
                // the switch uuid and portgroup key are filled in.
                distributedVirtualPortBackingInfo.setPort(new PortConnectionImpl());
                distributedVirtualPortBackingInfo.getPort().setSwitchUuid(switchUuid);
                distributedVirtualPortBackingInfo.getPort().setPortgroupKey(portGroupKey);
                return distributedVirtualPortBackingInfo;
            }

            case OpaqueNetwork: {
                OpaqueNetworkBackingInfo nsxOpaqueNetworkBackingInfo =
                                deviceNetworkBacking.getOpaqueNetworkBackingInfo();
                String opaqueNetworkId = nsxOpaqueNetworkBackingInfo.getOpaqueNetworkId();
                String opaqueNetworkType = nsxOpaqueNetworkBackingInfo.getOpaqueNetworkType();
                VirtualEthernetCard.OpaqueNetworkBackingInfo opaqueNetworkBackingInfo =
                    new VirtualEthernetCardImpl.OpaqueNetworkBackingInfoImpl();
                opaqueNetworkBackingInfo.setOpaqueNetworkId(opaqueNetworkId);
                opaqueNetworkBackingInfo.setOpaqueNetworkType(opaqueNetworkType);
                return opaqueNetworkBackingInfo;
            }

            default: {
                logger.error("Unable to create vim network backing for the type", networkBackingType);
                throw VapiErrorBuilder.build(
                    InvalidArgument.class, MessageKeys.invalid_nic_connection_type, networkBackingType);
            }
        }

    }

    private static void checkErrorsForNetworkBackings(Map<String, NetworkBackingResult> nicBackings) {
        for (Map.Entry<String, NetworkBackingResult> entry : nicBackings.entrySet()) {
            String networkId = entry.getKey();
            NetworkBackingResult networkBackingResult = entry.getValue();

            List<com.vmware.vapi.std.errors.Error> errors = networkBackingResult.getFailures();
            // Only the first failing network in the map's iteration order is reported, and only
            // its first error is thrown. The rest are dropped.
            if (errors != null && !errors.isEmpty()) {
                // only the first error is reported
                logger.error("Unable to create backing for the network", networkId);
                throw errors.get(0);
            }
        }
    }

    /**
     * Create the virtual machine specification for fully added/specified NICs on virtual hardware.
     *
     * @param nicSpecs is the full list of {@link NicModel} specifications for the virtual machine
     * @param defaultNicType is the default NIC type
     * @param targetClusterMoRef target cluster mo ref
     * @return list of config specs
     */
    public static List<VirtualDeviceSpec> createVirtualMachineNicAddSpec(
                                                        Map<String, NicModel> nicSpecs,
                                                        String defaultNicType,
                                                        ManagedObjectReference targetClusterMoRef) {
        // Returns before calling the network service, so an empty request makes no remote call.
        if (nicSpecs == null || nicSpecs.size() == 0) {
            return new ArrayList<>();
        }

        // The nic device ids are expected to be in sequence, they are not validated here
        List<VirtualDeviceSpec> configSpecs = new LinkedList<>();
        Map<String, String> netwotkIdToComputeResMorefMap = null;
        Map<String, NetworkBackingResult> nicBackings = null;

        // sort the nic device spec by key
        SortedSet<String> keys = sortNicKeys(nicSpecs.keySet());

        // get network backing for the nics
        Collection<NicModel> nicModels = nicSpecs.values();
        // Backings for all NICs are fetched in one call before the loop. Any failure aborts the
        // whole request before a single spec is built.
        netwotkIdToComputeResMorefMap = getNetwotkIdToComputeResMorefMap(nicModels, targetClusterMoRef);
        nicBackings = networkService.getNetworkBackings(netwotkIdToComputeResMorefMap);

        // throw exceptions if there is an error during network backing call
        checkErrorsForNetworkBackings(nicBackings);

        for (String deviceId : keys) {
            NicModel nicSpec = nicSpecs.get(deviceId);

            // handle case for null connection
            String connection = nicSpec.getConnection();
            // Null connections were left out of the backing request, so they are rejected here
            // rather than looked up.
            if (connection == null) {
                throw VapiErrorBuilder.build(
                    InvalidArgument.class, MessageKeys.invalid_nic_connection, NULL_CONNECTION, deviceId);
            }
            // check the type of VirtualEthernetCard
            VirtualEthernetCard ethernetCard = getVirtualNic(nicSpec.getType(), defaultNicType);

            // Set the key for the new nic
            ethernetCard.setKey(deviceIdToKeyNumberForCreate(deviceId));

            // Set connectInfo
            VirtualDevice.ConnectInfo connectInfo = createDefaultVirtualDeviceConnectInfo();
            // Each field not given keeps the default from createDefaultVirtualDeviceConnectInfo:
            // connected false, startConnected true, allowGuestControl true.
            if (nicSpec.getConnected() != null) {
                connectInfo.setConnected(nicSpec.getConnected());
            }
            if (nicSpec.getStartConnected() != null) {
                connectInfo.setStartConnected(nicSpec.getStartConnected());
            }
            if (nicSpec.getAllowGuestControl() != null) {
                boolean allowGuestControl = Boolean.TRUE.equals(nicSpec.getAllowGuestControl());
                connectInfo.setAllowGuestControl(allowGuestControl);
            }
            ethernetCard.setConnectable(connectInfo);

            // Set pci slot number. Other slot infos like ISA or subclass thereof aren't supported
            if (nicSpec.getPciSlotNumber() != null) {
                ethernetCard.setSlotInfo(new VirtualDeviceImpl.PciBusSlotInfoImpl(nicSpec.getPciSlotNumber().intValue()));
            }

            // Set backinginfo
            NetworkBackingResult nicBacking = nicBackings.get(connection);
            VirtualDevice.BackingInfo backingInfo = convertToVimNetworkBacking(nicBacking);
            ethernetCard.setBacking(backingInfo);

            // Set MAC Address Type
            ethernetCard.setAddressType(getVimNicMacAddressType(nicSpec.getMacAddressType()));

            // Set the Mac address if the mac address type is MANUAL
            if (nicSpec.getMacAddressType() == NicModel.MacAddressType.MANUAL) {
                // A MAC address is only copied for MANUAL. For other types, any MAC in the model
                // is not put on the card.
                ethernetCard.setMacAddress(nicSpec.getMacAddress());
            }
            ethernetCard.setWakeOnLanEnabled(nicSpec.getWakeOnLanEnabled());

            // Create the VirtualDeviceSpec
            VirtualDeviceSpec configSpec = new VirtualDeviceSpecImpl();
            // Each new card goes in as a separate add spec, in ascending ordinal order because
            // keys is sorted.
            configSpec.setOperation(VirtualDeviceSpec.Operation.add);
            configSpec.setDevice(ethernetCard);
            configSpecs.add(configSpec);
        }
        return configSpecs;
    }

    /**
     * Create the config specs for editing existing nics.
     *
     * @param nicsToEdit   The desired nic specifications mapped to the existing NICs.
     * @param targetClusterMoRef target cluster mo ref
     * @return  The VirtualDeviceSpecs to update the nics to the desired specifications.
     */
    public static List<VirtualDeviceSpec> createVirtualMachineNicEditSpec(
                                              Map <NicModel, VirtualEthernetCard> nicsToEdit,
                                              ManagedObjectReference targetClusterMoRef) {
        // With assertions disabled, a null map fails with NullPointerException at keySet below.
        assert nicsToEdit != null : "nicsToEdit is null";

        List<VirtualDeviceSpec> configSpecs = new LinkedList<>();
        Map<String, String> netwotkIdToComputeResMorefMap = null;
        Map<String, NetworkBackingResult> nicBackings = null;

        // get network backing for the nics
        Collection<NicModel> nicModels = nicsToEdit.keySet();
        netwotkIdToComputeResMorefMap = getNetwotkIdToComputeResMorefMap(nicModels, targetClusterMoRef);
        nicBackings = networkService.getNetworkBackings(netwotkIdToComputeResMorefMap);

        // throw exceptions if there is an error during network backing call
        checkErrorsForNetworkBackings(nicBackings);

        for (Map.Entry<NicModel, VirtualEthernetCard> nicEntry : nicsToEdit.entrySet()) {
            NicModel nic = nicEntry.getKey();
            // The card from the map is changed in place and then put into the spec, so the
            // caller's object reflects the edit.
            VirtualEthernetCard ethernetCard = nicEntry.getValue();

            // Only fields set in the model are applied. allowGuestControl and wake-on-LAN stay as
            // they are on the existing card.
            if (nic.getMacAddressType() != null) {
                ethernetCard.setAddressType(getVimNicMacAddressType(nic.getMacAddressType()));
                if (nic.getMacAddressType() == NicModel.MacAddressType.MANUAL) {
                    ethernetCard.setMacAddress(nic.getMacAddress());
                }
            }
            if (nic.getConnected() != null) {
                ethernetCard.getConnectable().setConnected(nic.getConnected());
            }
            if (nic.getStartConnected() != null) {
                ethernetCard.getConnectable().setStartConnected(nic.getStartConnected());
            }
            // Set pci slot number. Other slot infos like ISA or subclass thereof aren't supported
            if (nic.getPciSlotNumber() != null) {
                ethernetCard.setSlotInfo(new VirtualDeviceImpl.PciBusSlotInfoImpl(nic.getPciSlotNumber().intValue()));
            }
            String connection = nic.getConnection();

            // A null connection keeps the card's current backing. A non-null one is looked up in
            // the backings fetched above.
            if (connection != null) {
                NetworkBackingResult nicBacking = nicBackings.get(connection);
                VirtualDevice.BackingInfo backingInfo = convertToVimNetworkBacking(nicBacking);
                ethernetCard.setBacking(backingInfo);
            }

            // The key is re-derived below from the model's device id as 4000 + ordinal. An edit
            // spec refers to an existing device by key, so it has to match the card on the VM.
            VirtualDeviceSpec configSpec = new VirtualDeviceSpecImpl();
            // Create spec for editing network device and add ethernet card to its device spec
            configSpec.setOperation(VirtualDeviceSpec.Operation.edit);
            // Update the device id
            ethernetCard.setKey(deviceIdToKeyNumberForUpdate(nic.getDeviceId()));
            configSpec.setDevice(ethernetCard);
            configSpecs.add(configSpec);
        }
        return configSpecs;
    }

    /**
     * Create spec for removing ethernet card to its device spec
     *
     * @param ethernetCards  The existing NIC objects to delete
     * @return  The VirtualDeviceSpec to remove the nics
     */
    public static List<VirtualDeviceSpec> createVirtualMachineNicRemoveSpec(Collection<VirtualEthernetCard> ethernetCards) {
        assert ethernetCards != null : "ethernetCards is null";

        List<VirtualDeviceSpec> configSpecs = new LinkedList<>();
        for (VirtualEthernetCard ethernetCard : ethernetCards) {
            VirtualDeviceSpec configSpec = new VirtualDeviceSpecImpl();
            // Removal reuses the existing card objects, keys included.
            configSpec.setOperation(VirtualDeviceSpec.Operation.remove);
            configSpec.setDevice(ethernetCard);
            configSpecs.add(configSpec);
        }
        return configSpecs;
    }

    /**
     * Get the {@link VirtualEthernetCard} from the config info
     * @param configInfo    The config info object
     * @return The list of VirtualEthernetCard. If the given config info is null, empty list is returned.
     */
    public static List<VirtualEthernetCard> getEthernetCards(ConfigInfo configInfo) {
        if (configInfo == null) {
            logger.debug("ConfigInfo is null, returning empty List<VirtualEthernetCard>");
            return new LinkedList<>();
        }

        // Only a null ConfigInfo gets the empty-list shortcut; a non-null one is expected to carry
        // hardware.
        return getEthernetCards(configInfo.getHardware().getDevice());
    }

    /**
     * Get the {@link VirtualEthernetCard} from the input hardware information
     * @param virtualDevices    Device information
     * @return The list of VirtualEthernetCard.
     */
    public static List<VirtualEthernetCard> getEthernetCards(VirtualDevice[] virtualDevices) {
        assert virtualDevices != null : "virtualDevices is null";
        List<VirtualEthernetCard> ethernetCards = new LinkedList<>();
        for (VirtualDevice device : virtualDevices) {
            if (device instanceof VirtualEthernetCard) {
                ethernetCards.add((VirtualEthernetCard) device);
            }
        }
        return ethernetCards;
    }

    public static VirtualEthernetCard getVirtualNic(NicModel.NicType nicType, String defaultNicType) {
        // If no nic type is provided then get the default nic type for the os
        if (nicType == null) {
            // Without an explicit type on the NIC, a default type name from the guest OS
            // descriptor is required.
            if (defaultNicType == null) {
                throw VapiErrorBuilder.build(
                        InvalidArgument.class, MessageKeys.null_param, "nicType");
            }
            nicType = convertVimNicTypeToNicType(defaultNicType);
        }

        switch(nicType.getEnumValue()) {
            case E1000E: return new VirtualE1000eImpl();
            case E1000: return new VirtualE1000Impl();
            case PCNET32: return new VirtualPCNet32Impl();
            case VMXNET: return new VirtualVmxnetImpl();
            case VMXNET2: return new VirtualVmxnet2Impl();
            case VMXNET3: return new VirtualVmxnet3Impl();
            default: {
                logger.error("Unable to map the input NicType {0} to VirtualEthernetCard", nicType);
                throw VapiErrorBuilder.build(
                        InvalidArgument.class, MessageKeys.invalid_nic_type, nicType);
            }
        }
    }

    public static NicModel.NicType convertVimNicTypeToNicType(String defaultNicType) {
        // Matches exact vim class names, case-sensitively; any other name returns null. A null
        // name throws NullPointerException, as a switch on a null String does.
        switch (defaultNicType) {
        case "VirtualVmxnet3":
            return NicModel.NicType.VMXNET3;
        case "VirtualVmxnet2":
            return NicModel.NicType.VMXNET2;
        case "VirtualVmxnet":
            return NicModel.NicType.VMXNET;
        case "VirtualE1000e":
            return NicModel.NicType.E1000E;
        case "VirtualE1000":
            return NicModel.NicType.E1000;
        case "VirtualPCNet32":
            return NicModel.NicType.PCNET32;
        default:
            return null;
        }
    }

    public static NicModel.NicType getNicType(VirtualEthernetCard ethernetCard) {
        // Keep the Vmxnet2 and Vmxnet3 checks ahead of the Vmxnet check. If those classes derive
        // from VirtualVmxnetImpl, as in the vSphere type hierarchy, they would otherwise be
        // reported as VMXNET.
        if (ethernetCard instanceof VirtualPCNet32Impl) {
            return NicModel.NicType.PCNET32;
        } else if (ethernetCard instanceof VirtualVmxnet2Impl) {
            return NicModel.NicType.VMXNET2;
        } else if (ethernetCard instanceof VirtualVmxnet3Impl) {
            return NicModel.NicType.VMXNET3;
        } else if (ethernetCard instanceof VirtualVmxnetImpl) {
            return NicModel.NicType.VMXNET;
        } else if (ethernetCard instanceof VirtualE1000Impl) {
            return NicModel.NicType.E1000;
        } else if (ethernetCard instanceof VirtualE1000eImpl) {
            return NicModel.NicType.E1000E;
        } else {
            logger.error("Unable to find NicType for VirtualEthernetCard {0}.", ethernetCard);
            throw VapiErrorBuilder.build(
                    InvalidArgument.class, MessageKeys.invalid_ethernet_card_nic_type, ethernetCard);
        }
    }

    /**
     * Check if the given nic needs update compared to the existing card.
     * This method compares the ordinal number based on the convention, the MAC address,
     * the connection state and the backing of the existing nic.
     *
     * @param nic           Nic to be updated
     * @param ethernetCard  Existing NIC
     * @return  true if the given nic requires update, otherwise false if there is no update.
     */
    public static boolean isNicRequiresUpdate(NicModel nic, VirtualEthernetCard ethernetCard) {
        assert nic != null : "Invalid argument: nic cannot be null";
        if (!isSameOrdinalNumber(nic.getDeviceId(), ethernetCard)) {
            return true;
        }
        // MAC addresses are compared case-insensitively. The existing card's MAC must be non-null,
        // and a null MAC in the model counts as a change.
        if (!ethernetCard.getMacAddress().equalsIgnoreCase(nic.getMacAddress())) {
            return true;
        }
        // A connection flag left null in the model means no change was requested, so it is not
        // compared.
        if (nic.getConnected() != null
                && ethernetCard.getConnectable().isConnected() != nic.getConnected()) {
            return true;
        }
        if (nic.getStartConnected() != null
                && ethernetCard.getConnectable().isStartConnected() != nic.getStartConnected()) {
            return true;
        }
        if (!compareBacking(nic, ethernetCard)) {
            return true;
        }

        return false;
    }

    public static boolean compareBacking(NicModel nicSpec, VirtualEthernetCard ethernetCard) {
        //TODO Compare the backing info with the existing one.
        return false;
    }

    /**
     * This method returns the {@link VirtualDevice.ConnectInfo} object populated with default values.
     * @return  The ConnectInfo instance with the default values. allowGuestControl is true, connected is
     * false, and startConnected is true.
     */
    public static VirtualDevice.ConnectInfo createDefaultVirtualDeviceConnectInfo() {
        VirtualDevice.ConnectInfo connectInfo = new VirtualDeviceImpl.ConnectInfoImpl();
        connectInfo.setAllowGuestControl(true);
        connectInfo.setConnected(false);
        connectInfo.setStartConnected(true);

        return connectInfo;
    }

    /**
     * Convert keyNumber to first-class ordinal number for NIC
     * @param keyNumber Key number
     * @return The ordinal number
     */
    public static Integer keyNumberToOrdinalNumber(int keyNumber) {
        if (keyNumber < 0) {
            // Negative keys are create-time keys, and -4000 - key gives the ordinal: -4002 maps
            // back to 2. Non-negative keys belong to existing devices, and 4002 - 4000 also gives
            // 2. Both forms of the same NIC therefore resolve to one ordinal.
            return NIC_DEVICE_OFFSET - keyNumber;
        } else {
            return keyNumber - -NIC_DEVICE_OFFSET;
        }
    }

    /**
     * Convert deviceId to key number for new VM service model.
     *  Key number = -4000 - ordinal number of deviceId
     *  Ex: deviceId ethernet0 = Key number -4000
     * @param deviceId Device id
     * @return  The key number
     */
    public static Integer deviceIdToKeyNumberForCreate(String deviceId) {
        // New devices get negative keys at or below the offset: ethernet0 gives -4000 and
        // ethernet3 gives -4003.
        return NIC_DEVICE_OFFSET - getNicOrdinalNumber(deviceId);
    }

    /**
     * Convert deviceId to key number for new VM service model. Key number = 4000 + ordinal number of deviceId
     *
     * Ex: deviceId ethernet0 = Key number 4000
     * @param deviceId Device id
     * @return  key number
     */
    public static Integer deviceIdToKeyNumberForUpdate(String deviceId) {
        // Negating the create key yields the existing-device key: ethernet3 gives -(-4000 - 3) =
        // 4003. keyNumberToOrdinalNumber turns either form back into 3.
        return -(NIC_DEVICE_OFFSET - getNicOrdinalNumber(deviceId));
    }

    /**
     * Get the ordinal number of nic ID (ethernetX)
     * @param nicDeviceId
     * @return
     */
    public static String getNicOrdinalNumberAsString(String nicDeviceId) {
        // Takes everything after the first "ethernet", so "ethernet12" yields "12". Without
        // "ethernet" in the id, indexOf returns -1 and the substring starts at index 7. An id
        // shorter than that throws.
        return nicDeviceId.substring(nicDeviceId.indexOf(NIC) + NIC.length(), nicDeviceId.length());
    }

    /**
     * Get the ordinal number of nic ID (ethernetX)
     * @param nicDeviceId
     * @return
     */
    public static Integer getNicOrdinalNumber(String nicDeviceId) {
        String ordinalNumberStr = null;
        try {
            ordinalNumberStr = getNicOrdinalNumberAsString(nicDeviceId);
        } catch (Exception e) {
            logger.error(e, "Invalid format for nic device id {0}, expect ethernet<numeric number>.", nicDeviceId);
        }

        // isNumeric accepts digits only, so a sign or whitespace is rejected. A digit string
        // beyond the int range still passes this check and makes parseInt throw
        // NumberFormatException.
        if(StringUtils.isBlank(ordinalNumberStr) || !StringUtils.isNumeric(ordinalNumberStr)) {
            logger.error("Invalid format for nic device id {0}, expect ethernet<numeric number>.", nicDeviceId);
            throw VapiErrorBuilder.build(
                InvalidArgument.class, MessageKeys.invalid_nic_format, nicDeviceId);
        }
        return Integer.parseInt(ordinalNumberStr);
    }

    public static Boolean isSameOrdinalNumber(String nicDeviceId, VirtualEthernetCard ethernetCard) {
        Integer inputOrdinalNumber = getNicOrdinalNumber(nicDeviceId);
        Integer existingOrdinalNumber = keyNumberToOrdinalNumber(ethernetCard.getKey());
        // Compared with equals, not ==, because boxed Integers outside the small cached range are
        // distinct objects even when their values match.
        return inputOrdinalNumber.equals(existingOrdinalNumber);
    }

    /**
     * Search the ethernet card by nic device ID within the ethernet cards of VM.
     * @param ethernetCards     All cards of the VM
     * @param nicDeviceId  Nic device ID, expected in ethernet<num> format.
     * @return The found ethernet card. If not found, NULL.
     */
    public static VirtualEthernetCard findEthernetCard(List<VirtualEthernetCard> ethernetCards,
                                                String nicDeviceId) {
        for (VirtualEthernetCard ethernetCard : ethernetCards) {
            // The id is parsed on every comparison. A malformed id therefore fails with
            // InvalidArgument only when the list is non-empty; an empty list returns null.
            if (isSameOrdinalNumber(nicDeviceId, ethernetCard)) {
                return ethernetCard;
            }
        }
        return null;
    }

    /**
     * Search the ethernet card by nic device ID within the list of device specs.
     * @param deviceSpecList    Device specification list
     * @param nicDeviceId    Nic ID, expected in ethernet<num> format.
     * @return The found ethernet card. If not found, NULL.
     */
    public static VirtualDevice findNetworkDevice(List<VirtualDeviceSpec> deviceSpecList,
            String nicDeviceId) {

        VirtualDevice[] virtualDevices = HardwareUtil.getDeviceFromDeviceSpec(deviceSpecList);
        List<VirtualEthernetCard> ethernetCards = NetworkUtil.getEthernetCards(virtualDevices);
        // The ordinal lookup accepts both key signs, so this finds cards in add specs (negative
        // keys) as well as edit specs (positive keys).
        return findEthernetCard(ethernetCards, nicDeviceId);
    }

    public static VmNetworkingModel createVmNetwork(String vmUriString, ConfigInfo vmConfig) {
        VmNetworkingModel network = new VmNetworkingModel();
        network.setId(vmUriString);
        network.setNics(convertVirtualEthernetCardsToNics(vmConfig));
        return network;
    }

    public static Map<String, NicModel> convertVirtualEthernetCardsToNics(ConfigInfo vmConfig) {
        // An empty map is returned if there is no config
        Map<String, NicModel> nics = new HashMap<>();
        if (vmConfig != null) {
            List<VirtualEthernetCard> devices = getEthernetCards(vmConfig);
            String vmUuid = vmConfig.getInstanceUuid();
            for (VirtualEthernetCard ethernetCard : devices) {
                NicModel nic = buildNicFromEthernetCard(vmUuid, ethernetCard);
                // Keyed by device id. Two cards whose keys map to the same ordinal, such as -4001
                // and 4001, leave only the later one.
                nics.put(nic.getDeviceId(), nic);
            }
            return nics;
        } else {
            return nics;
        }
    }

    /**
     * Reads the card's connect info without a null check, so every card passed in must have one.
     * Unknown MAC address types or card classes throw InvalidArgument.
     */
    private static NicModel buildNicFromEthernetCard(String vmUuid, VirtualEthernetCard ethernetCard) {
        NicModel nic = new NicModel();
        VirtualDevice.ConnectInfo connectInfo = ethernetCard.getConnectable();
        nic.setAllowGuestControl(connectInfo.isAllowGuestControl());
        nic.setConnected(connectInfo.isConnected());
        nic.setStartConnected(connectInfo.isStartConnected());
        if (ethernetCard.getDeviceInfo() != null) {
            nic.setLabel(ethernetCard.getDeviceInfo().getLabel());
        }
        Integer nicOrdinalNumber = keyNumberToOrdinalNumber(ethernetCard.getKey());

        // while creating the nic spec the vmUuid is null, which is unable to find the nic's
        // connected network
        if (vmUuid != null) {
            // Each NIC costs one port service call. A failure there propagates and aborts the
            // whole conversion.
            nic.setConnection(getConnection(vmUuid, nicOrdinalNumber));
        }
        nic.setDeviceId(NIC + nicOrdinalNumber);
        nic.setMacAddress(ethernetCard.getMacAddress());
        nic.setMacAddressType(getVapiMacAddressType(ethernetCard.getAddressType()));
        // Populate Slot info if it is a pci slot
        VirtualDevice.BusSlotInfo slotInfo = ethernetCard.getSlotInfo();
        if (slotInfo instanceof VirtualDevice.PciBusSlotInfo) {
            // Only PCI slot info is carried over; other slot types leave pciSlotNumber unset.
            nic.setPciSlotNumber((long) ((VirtualDevice.PciBusSlotInfo) slotInfo).getPciSlotNumber());
        } else {
            logger.info("Could not populate slot info for the Nic {0} since the it is not a PCI slot", nic.getDeviceId());
        }

        nic.setType(getNicType(ethernetCard));
        nic.setWakeOnLanEnabled(ethernetCard.getWakeOnLanEnabled());
        return nic;
    }

    /**
     * Get nic device id for the given device key; fails with NotFound if no such nic is among the devices.
     */
    public static String getNicDeviceId(VirtualDevice[] devices, int deviceKey) {
        Integer nicOrdinalNumber = keyNumberToOrdinalNumber(deviceKey);
        // Key 4002 and key -4002 both give "ethernet2". The search below confirms such a NIC
        // exists; the NotFound error carries the raw key.
        String nicDeviceId = NIC + nicOrdinalNumber;
        List<VirtualEthernetCard> ethernetCards = getEthernetCards(devices);
        VirtualEthernetCard ethernetCard = NetworkUtil.findEthernetCard(ethernetCards, nicDeviceId);
        if (ethernetCard == null) {
            throw VapiErrorBuilder.build(
                                            NotFound.class, MessageKeys.object_not_found, String.valueOf(deviceKey));
        }
        return nicDeviceId;
    }

    private static String getConnection(String vmUuid, Integer ordinalNumber) {
        PortModel port = getPort(vmUuid, ordinalNumber);
        // The port returned by the port service is expected to be non-null.
        return port.getNetworkId();
    }

    private static PortModel getPort(String vmUuid, Integer ordinalNumber) {
        String nicIdForPortService = getNicId(vmUuid, ordinalNumber);
        PortModel port = null;
        try {
            port = portService.getPortForNIC(nicIdForPortService);
        } catch (Exception e) {
            logger.error(e, "Error obtaining network id of VM with UUID {0} on nic {1}",
                                                                                         vmUuid, ordinalNumber);
            // Logged and rethrown unchanged, so the caller sees the original exception.
            throw e;
        }
        logger.debug("Obtained network id {0} of VM with UUID {1} on nic {2}", port.getNetworkId(),
                                                                               vmUuid, ordinalNumber);
        return port;
    }

    public static PortModel getPort(String vmUuid, String nicDeviceId) {
        Integer ordinalNumber = getNicOrdinalNumber(nicDeviceId);
        return getPort(vmUuid, ordinalNumber);
    }

    public static void validate(NicModel nicModel) {
        // A MANUAL type needs a MAC address; null and "" both fail.
        if (nicModel.getMacAddressType() != null
                && nicModel.getMacAddressType() == NicModel.MacAddressType.MANUAL
                && StringUtils.isEmpty(nicModel.getMacAddress())) {
            throw VapiErrorBuilder.build(
                    InvalidArgument.class, MessageKeys.invalid_mac_address_type);
        }

        // handle the case for blank connection
        String connection = nicModel.getConnection();
        // isBlank is also true for null, so the null check keeps a null connection valid. Only ""
        // and whitespace-only strings are rejected.
        if (connection != null && StringUtils.isBlank(connection)) {
            throw VapiErrorBuilder.build(
                    InvalidArgument.class, MessageKeys.invalid_nic_connection, BLANK_CONNECTION, nicModel.getDeviceId());
        }
    }

    private static NicModel.MacAddressType getVapiMacAddressType(String vimAddressType) {
        // Matching is case-insensitive. Locale.ENGLISH keeps the lowercasing independent of the
        // JVM default locale; a Turkish locale, for example, maps "I" to a dotless i. Unknown
        // values throw InvalidArgument.
        switch (vimAddressType.toLowerCase(Locale.ENGLISH)) {
            case "assigned": return NicModel.MacAddressType.ASSIGNED;
            case "manual": return NicModel.MacAddressType.MANUAL;
            case "generated": return NicModel.MacAddressType.GENERATED;
        }

        logger.error("Unable to map the VM's MAC address type {0} to NicModel.MacAddressType", vimAddressType);
        throw VapiErrorBuilder.build(
            InvalidArgument.class, MessageKeys.invalid_mac_address_type, vimAddressType);
    }

    private static String getVimNicMacAddressType(NicModel.MacAddressType macAddressType) {
        if (macAddressType == null) {
            // A missing type maps to "Assigned", the same as the default branch.
            return "Assigned";
        }
        switch (macAddressType.getEnumValue()) {
            case MANUAL: return "Manual";
            case GENERATED: return "Generated";
            default: return "Assigned";
        }
    }

    /**
     * SneakyThrows lets checked exceptions from borrowing or closing the handle propagate without
     * being declared. try-with-resources closes the handle on every path, including the return.
     */
    @SneakyThrows
    public static String getNetworkName(String networkId) {
        ManagedObjectReference networkMoref = IdUtils.getMoRef(networkId);
        try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
            Network network = vimHandle.getInventory().getNetwork(networkMoref);
            return network.getName();
        }
    }

    public static String getNicId(String vmUuid, Integer ordinalNumber) {
        // Builds the NIC id used by the port service, as "<vmUuid>.<ordinal>". Ordinal 2 gives
        // "<vmUuid>.2".
        return String.format("%s.%s", vmUuid, ordinalNumber);
    }

    public static String getNicId(String vmUuid, NicModel nic) {
        return getNicId(vmUuid, getNicOrdinalNumber(nic.getDeviceId()));
    }

    public static String getNicId(String vmUuid, String key) {
        Integer nicOrdinalNumber = getNicOrdinalNumber(key);
        String nicId =  getNicId(vmUuid, nicOrdinalNumber);
        return nicId;
    }

    /**
     * Validate whether the given device ID is valid for create operation.
     * The device ID must be in continuous order.
     * @param deviceIds     device IDs
     * @return  true if they are in continuous order, otherwise false.
     */
    public static boolean validateNicDeviceIdsForCreate(Set<String> deviceIds) {
        // Valid only when the ids are exactly ethernet0..ethernet(n-1). {ethernet0, ethernet2} has
        // size 2 but lacks ethernet1, so it fails. An empty set is valid.
        for (Integer i = 0; i < deviceIds.size(); i++) {
            if (!deviceIds.contains(NIC + i.toString())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Validate whether resultant device ID sequence is valid for update operation.
     * Add equivalent "devices" to the existing device IDs on VM.
     * Then validate whether resultant device IDs are in sequence, if not, return the missing ID.
     *
     * @param deviceIdsToAdd        Devices to add
     * @param deviceIdsToDelete     Devices to delete
     * @param existingNics          Existing NIC devices.
     * @return  NULL if valid, otherwise, the device ID violates sequence rule after update.
     */
    public static String checkNicDeviceIdSequenceForUpdate(Set<String> deviceIdsToAdd,
                            Set<NicModel> deviceIdsToDelete, List<VirtualEthernetCard> existingNics) {
        Set<String> effectiveDeviceIds = new HashSet<> ();
        // Existing keys are turned back into device ids so they can be combined with the requested
        // adds and deletes.
        for (VirtualEthernetCard nic : existingNics) {
            Integer nicOrdinalNumber = keyNumberToOrdinalNumber(nic.getKey());
            String deviceId = NIC + nicOrdinalNumber;
            effectiveDeviceIds.add(deviceId);
        }
        // Remove to-be-deleted device IDs
        for (NicModel nic : deviceIdsToDelete) {
            // Deletes are matched by device id string only.
            effectiveDeviceIds.remove(nic.getDeviceId());
        }
        // Add new device IDs
        effectiveDeviceIds.addAll(deviceIdsToAdd);

        // Validate if the sequence is continuous
        for (Integer i = 0; i < effectiveDeviceIds.size(); i++) {
            // Returns the lowest missing id. Existing ethernet0..ethernet2 with ethernet1 deleted
            // and nothing added leaves {ethernet0, ethernet2}. Its size is 2, so "ethernet1" is
            // returned.
            if (!effectiveDeviceIds.contains(NIC + i.toString())) {
                return NIC + i.toString();
            }
        }
        return null;
    }

    public static SortedSet<String> sortNicKeys(Set<String> deviceIds) {
        // The TreeSet treats ids with equal ordinals as equal. "ethernet1" and "ethernet01"
        // collapse to whichever was added first, and the other NIC gets no spec.
        SortedSet<String> keys = new TreeSet<>(new DeviceComparator());
        keys.addAll(deviceIds);
        return keys;
    }

    /**
     * This method is to generate {@link VirtualDeviceSpec} for updating the network
     * related info. Only the nic connection is updated.
     *
     * @param virtualDevices Hardware devices for the VM
     * @param netMappings Network related info that needs to be updated
     * @param targetClusterMoRef Cluster to place the VM
     * @return List of device spec for updating VM Hardware
     */
    public static List<VirtualDeviceSpec> createDeviceSpecFromNetworkMappings(
            VirtualDevice[] virtualDevices, VirtualMachineTypes.NetworkMappings netMappings,
            ManagedObjectReference targetClusterMoRef) {
        assert netMappings != null;

        List<VirtualDeviceSpec> netDeviceSpecList = new ArrayList<>();
        Map<String, String> networkMap = netMappings.getNicNetworkMappings();
        // No mappings means no specs.
        if (networkMap == null) {
            return netDeviceSpecList;
        }

        // Get current nic info on VM
        List<VirtualEthernetCard> currentNics = getEthernetCards(virtualDevices);

        // Edit each NIC
        Map<NicModel, VirtualEthernetCard> nicsToEdit = new HashMap<>();
        for (Map.Entry<String, String> entry : networkMap.entrySet()) {
            String nicDeviceId = entry.getKey();
            String connection = entry.getValue();

            // Get current nic from its device ID.
            VirtualEthernetCard matchedNic = findEthernetCard(currentNics, nicDeviceId);
            if (matchedNic == null) {
                // Every mapped id must name a NIC already on the VM; one unknown id rejects the
                // whole mapping.
                throw VapiErrorBuilder.build(
                    InvalidArgument.class, MessageKeys.nic_not_found, nicDeviceId);
            }
            // A null uuid skips the port lookup. The card's own MAC, connection flags and slot are
            // copied into the model, so the edit spec re-applies them unchanged and only the
            // backing changes.
            NicModel nicModel = buildNicFromEthernetCard(null, matchedNic);

            nicModel.setConnection(connection);
            nicsToEdit.put(nicModel, matchedNic);
        }
        // Now, update each existing nic card to the to-be-updated spec
        if (nicsToEdit.size() > 0) {
            netDeviceSpecList.addAll(createVirtualMachineNicEditSpec(nicsToEdit, targetClusterMoRef));
        }
        return netDeviceSpecList;
    }

    /**
     * Get the default ethernet type based on the guest OS ID
     *
     * @param guestOsId  Guest OS ID, if the ID is null, using the default Guest OS ID
     * @param configOption   Host configuration option, which is to populate the GuestOsDescriptor
     * @return the default ethernet type
     */
    public static String getDefaultEthernetType(String guestOsId, ConfigOption configOption) {
        // A null guest id falls back to otherGuest.
        if (guestOsId == null) {
            // use default Guest OS ID
            guestOsId = DEFAULT_OS_ID;
        }

        // For getting the default ethernet card for the guest OS.
        GuestOsDescriptor[] guestOSDescriptor = configOption.getGuestOSDescriptor();

        // The first descriptor with an exactly matching id wins. When none matches, null is
        // returned, and getVirtualNic then rejects any NIC without its own type.
        for (GuestOsDescriptor desc : guestOSDescriptor) {
            if (guestOsId.equals(desc.getId())) {
                // This name is what convertVimNicTypeToNicType matches when a NIC spec has no
                // type.
                String defaultNicTypeForOS = desc.getRecommendedEthernetCard().toString();

                logger.debug("Recommended ethernet card for OS {0} is: {1}", desc.getFullName(), defaultNicTypeForOS);
                return defaultNicTypeForOS;
            }
        }

        return null;
    }

    /**
     * Comparator for the Map of NicSpecs to sort the keys in ascending order
     */
    private static class DeviceComparator implements Comparator<String> {
        @Override
        public int compare(String deviceId1, String deviceId2) {

            // Compares parsed ordinals numerically, so ethernet10 sorts after ethernet9 rather
            // than before ethernet2 as string order would. A malformed id throws InvalidArgument
            // from inside the TreeSet insertion.
            Integer key1 = getNicOrdinalNumber(deviceId1);
            Integer key2 = getNicOrdinalNumber(deviceId2);

            if (key1.equals(key2)) {
                return 0;
            } else if (key1 > key2) {
                return 1;
            } else {
                return -1;
            }
        }
    }
}
