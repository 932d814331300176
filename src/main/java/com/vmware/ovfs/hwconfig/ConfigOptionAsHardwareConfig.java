/*
 * Adapts a vSphere VirtualHardwareOption and GuestOsDescriptor to the HardwareConfiguration
 * interface, so callers can query NIC types, disk and CD-ROM controller types, subtypes,
 * controller counts, device slots, NVM controller counts and USB and VBS settings from them.
 * Scalar answers are read straight from the guest OS descriptor on each call. List and map answers
 * are built on first use and kept in fields, and getSubTypesMap itself calls the disk and drive
 * controller queries, so those caches fill together. Mapping problems go through convertIssue,
 * which logs a warning and throws ConvertException only while strict mode is on; otherwise the
 * caller skips the value or uses a default. The NVM count cache uses double-checked locking, and
 * the other caches are filled without locking.
 */
package com.vmware.ovfs.hwconfig;

import com.google.common.collect.ImmutableMap;
import com.vmware.ovf.hardware.DiskControllerSubType;
import com.vmware.ovf.hardware.DiskControllerType;
import com.vmware.ovf.hardware.NetworkAdapterType;
import com.vmware.ovf.hardware.NvmControllerType;
import com.vmware.ovf.hardware.USBControllerType;
import com.vmware.ovf.hardware.config.HardwareConfiguration;
import com.vmware.ovf.hardware.convert.RasdToUSBControllerType;
import com.vmware.ovfs.handler.HardwareDeviceEnums;
import com.vmware.vcenter.vdcs.NicModel;
import com.vmware.vdcs.util.VdcsUtil;
import com.vmware.vdcs.vm.NetworkUtil;
import com.vmware.vim.binding.impl.vim.option.IntOptionImpl;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.option.BoolOption;
import com.vmware.vim.binding.vim.option.IntOption;
import com.vmware.vim.binding.vim.vm.GuestOsDescriptor;
import com.vmware.vim.binding.vim.vm.VirtualHardwareOption;
import com.vmware.vim.binding.vim.vm.device.ParaVirtualSCSIController;
import com.vmware.vim.binding.vim.vm.device.VirtualAHCIController;
import com.vmware.vim.binding.vim.vm.device.VirtualBusLogicController;
import com.vmware.vim.binding.vim.vm.device.VirtualCdromOption;
import com.vmware.vim.binding.vim.vm.device.VirtualControllerOption;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceOption;
import com.vmware.vim.binding.vim.vm.device.VirtualDiskOption;
import com.vmware.vim.binding.vim.vm.device.VirtualIDEController;
import com.vmware.vim.binding.vim.vm.device.VirtualIDEControllerOption;
import com.vmware.vim.binding.vim.vm.device.VirtualLsiLogicController;
import com.vmware.vim.binding.vim.vm.device.VirtualLsiLogicSASController;
import com.vmware.vim.binding.vim.vm.device.VirtualNVMEController;
import com.vmware.vim.binding.vim.vm.device.VirtualNVMEControllerOption;
import com.vmware.vim.binding.vim.vm.device.VirtualPCIControllerOption;
import com.vmware.vim.binding.vim.vm.device.VirtualSATAControllerOption;
import com.vmware.vim.binding.vim.vm.device.VirtualSCSIControllerOption;
import com.vmware.vim.binding.vim.vm.device.VirtualSriovEthernetCard;
import com.vmware.vim.binding.vim.vm.device.VirtualUSBXHCIController;
import com.vmware.vim.binding.vim.vm.device.VirtualVmxnet3Vrdma;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

class ConfigOptionAsHardwareConfig implements HardwareConfiguration {
	private static final Logger logger = LoggerHelper.getLogger(ConfigOptionAsHardwareConfig.class);
	/**
	 * WSDL names of the vim controller classes; controller TypeNames are matched by comparing
	 * their WSDL name with these strings.
	 */
	private static final String IDE_CONTROLLER = VdcsUtil.getWsdlName(VirtualIDEController.class);
	private static final String BUS_LOGIC_CONTROLLER = VdcsUtil.getWsdlName(VirtualBusLogicController.class);
	private static final String LSI_LOGIC_CONTROLLER = VdcsUtil.getWsdlName(VirtualLsiLogicController.class);
	private static final String LSI_LOGIC_SAS_CONTROLLER = VdcsUtil.getWsdlName(VirtualLsiLogicSASController.class);
	private static final String PRV_SCSI_CONTROLLER = VdcsUtil.getWsdlName(ParaVirtualSCSIController.class);
	private static final String AHCI_CONTROLLER = VdcsUtil.getWsdlName(VirtualAHCIController.class);
	private static final String NVME_CONTROLLER = VdcsUtil.getWsdlName(VirtualNVMEController.class);

	/**
	 * Holds only SCSI and SATA subtypes; IDE and NVMe have no entry, which is why
	 * asDiskControllerSubType refuses them instead of looking them up.
	 */
	private static final Map<String, DiskControllerSubType> VIM_TYPE_TO_SUB_TYPE = ImmutableMap
			.<String, DiskControllerSubType>of(
				BUS_LOGIC_CONTROLLER, DiskControllerSubType.ScsiSubType.BUS_LOGIC,
				LSI_LOGIC_CONTROLLER, DiskControllerSubType.ScsiSubType.LSI_LOGIC_PARALLEL,
				LSI_LOGIC_SAS_CONTROLLER, DiskControllerSubType.ScsiSubType.LSI_LOGIC_SAS,
				PRV_SCSI_CONTROLLER, DiskControllerSubType.ScsiSubType.PARA_VIRTUALIZED,
				AHCI_CONTROLLER, DiskControllerSubType.SataSubType.AHCI
			);

	/**
	 * Matched against the supportedDevice entries of a controller option to decide whether it can
	 * hold disks or CD-ROMs.
	 */
	private static final String DISK_OPTION = VdcsUtil.getWsdlName(VirtualDiskOption.class);
	private static final String CDROM_OPTION = VdcsUtil.getWsdlName(VirtualCdromOption.class);

	/**
	 * @see {@link VirtualSriovEthernetCard}
	 * @see {@link VirtualVmxnet3Vrdma}
	 */
	private static final Collection<String> IGNORE_ETHERNET_VIM_TYPES = Arrays.asList(
			VdcsUtil.getWsdlName(VirtualSriovEthernetCard.class),
			VdcsUtil.getWsdlName(VirtualVmxnet3Vrdma.class));

	/**
	 * Read only inside convertIssue, so it affects only results computed while it is set; a cache
	 * already built under one mode is not rebuilt when the mode changes.
	 */
	private boolean strict = false;

	/**
	 * Unchecked, so conversion failures in strict mode surface from the interface getters without
	 * any throws clause; the message is already formatted.
	 */
	public static class ConvertException extends RuntimeException {
		private static final long serialVersionUID = -824336359739247055L;

		public ConvertException(String errorMessage) {
			super(errorMessage);
		}
	}

	/**
	 * Always logs the warning; in strict mode it also fills the {0} placeholders with
	 * MessageFormat, so "Unrecognized controller: {0}" with argument Foo becomes "Unrecognized
	 * controller: Foo", and throws. Callers' null or skip fallbacks after this call run only in
	 * non-strict mode.
	 */
	private void convertIssue(String msg, Object... args) {
		logger.warn(msg, args);
		if (strict) {
			String errorMessage = MessageFormat.format(msg, args);
			throw new ConvertException(errorMessage);
		}
	}

	/**
	 * Affects only caches not yet built; call it before the first query to get strict behaviour
	 * for every result.
	 */
	public void setStrict() {
		strict = true;
	}

	public void unsetStrict() {
		strict = false;
	}

	private final VirtualHardwareOption hardwareOption;
	private final GuestOsDescriptor guestOsDescriptor;
	private final ManagedObjectReference hostReference;
	private final ManagedObjectReference clusterReference;

	/** Store for cross-function memoization **/
	private List<NetworkAdapterType> networkAdapterTypes;
	private List<DiskControllerType> supportedForDisks;
	private List<DiskControllerType> supportedForDrives;
	/**
	 * Built by getSubTypesMap; after it is built, it holds a list for every controller type,
	 * possibly empty.
	 */
	private Map<DiskControllerType, List<DiskControllerSubType>> subTypesMap;
	/**
	 * Built by getControllerCountsMap as (min, max) pairs; any missing type is filled with (0, 0).
	 */
	private Map<DiskControllerType, Pair<Integer, Integer>> controllerCountsMap;
	private Map<DiskControllerType, Collection<Integer>> validSlotsMap;
	/**
	 * Volatile because getNvmControllerCountsMap publishes it through double-checked locking; the
	 * other cache fields are plain and are not locked.
	 */
	private volatile Map<NvmControllerType, Pair<Integer, Integer>> nvmControllerCountsMap;

	/**
	 * Only stores the references; no work happens until a getter runs. The host and cluster
	 * references serve only toString and copy.
	 */
	public ConfigOptionAsHardwareConfig(VirtualHardwareOption hardwareOption,
			GuestOsDescriptor guestOsDescriptor, ManagedObjectReference hostReference,
			ManagedObjectReference clusterReference) {
		this.hardwareOption = hardwareOption;
		this.guestOsDescriptor = guestOsDescriptor;
		this.hostReference = hostReference;
		this.clusterReference = clusterReference;
	}

	public String getOsId() {
		return guestOsDescriptor.getId();
	}

	@Override
	public Integer getMaximumFloppyCount() {
		return guestOsDescriptor.getNumSupportedFloppyDevices();
	}

	@Override
	public Integer getMaximumCoresPerSocket() {
		return guestOsDescriptor.getNumSupportedCoresPerSocket();
	}

	@Override
	public Integer getMinimumMemoryMb() {
		return guestOsDescriptor.getSupportedMinMemMB();
	}

	@Override
	public Integer getMaximumMemoryMb() {
		return guestOsDescriptor.getSupportedMaxMemMB();
	}

	@Override
	public Integer getDefaultMemoryMb() {
		return guestOsDescriptor.getRecommendedMemMB();
	}

	@Override
	public Integer getMaximumNumCpus() {
		return guestOsDescriptor.getSupportedMaxCPUs();
	}

	/**
	 * Casts to TypeNameImpl, so a TypeName of another implementation fails with
	 * ClassCastException.
	 */
	private String getWsdlName(TypeName typeName) {
		return ((TypeNameImpl) typeName).getWsdlName();
	}

	/**
	 * Returns null for a null input, for SR-IOV and vRDMA cards, which are skipped without a
	 * warning, or when either mapping step fails: vim name to NicType, then NicType to the OVF
	 * adapter type.
	 */
	private NetworkAdapterType asNetworkAdapterType(TypeName typeName) {
		if (typeName == null) {
			return null;
		}
		String name = getWsdlName(typeName);
		if(IGNORE_ETHERNET_VIM_TYPES.contains(name)) {
		    //intentionally ignoring
		    return null;
		}

		NicModel.NicType nicType = NetworkUtil.convertVimNicTypeToNicType(name);
		if (nicType == null) {
			convertIssue("Could not map {0} to NIC-type", name);
			return null;
		}

		NetworkAdapterType networkType = HardwareDeviceEnums.getNicTypeInverse(nicType);
		if (networkType == null) {
			convertIssue("Could not map NIC-type {0} to HW-type", nicType);
			return null;
		}

		return networkType;
	}

	/**
	 * Create a list, based on a collection, that will also put a preferred element
	 * in front, if it is not null
	 */
	private static <T> List<T> createPreferredList(T preferred, Collection<T> all) {
		List<T> result = new ArrayList<>();
		if (preferred != null) {
			result.add(preferred);
			for (T each : all) {
				if (!preferred.equals(each)) {
					result.add(each);
				}
			}
		} else {
			result.addAll(all);
		}
		return result;
	}

	@Override
	public List<NetworkAdapterType> getNetworkAdapterTypes() {
		// The recommended card comes first, even if it is not among the supported cards; when it
		// cannot be mapped, the supported order is kept as is.
		if (networkAdapterTypes == null) {
			TypeName recommendedEthernetCard = guestOsDescriptor.getRecommendedEthernetCard();
			NetworkAdapterType recommended = asNetworkAdapterType(recommendedEthernetCard);

			TypeName[] supportedEthernetCard = guestOsDescriptor.getSupportedEthernetCard();
			Collection<NetworkAdapterType> supportedTypes = new ArrayList<>();
			for (TypeName typeName : supportedEthernetCard) {
				NetworkAdapterType type = asNetworkAdapterType(typeName);
				if (type != null) {
					supportedTypes.add(type);
				}
			}

			networkAdapterTypes = createPreferredList(recommended, supportedTypes);
		}
		return networkAdapterTypes;
	}

	private boolean isIDE(TypeName typeName) {
		String name = getWsdlName(typeName);
		return IDE_CONTROLLER.equals(name);
	}

	private boolean isNVME(TypeName typeName) {
		String name = getWsdlName(typeName);
		return NVME_CONTROLLER.equals(name);
	}

	/**
	 * The IDE and NVMe checks must come before asDiskControllerSubType, which raises
	 * AssertionError for those names; every other name resolves through its subtype to SCSI or
	 * SATA, or to null when it is unknown.
	 */
	private DiskControllerType asDiskControllerType(TypeName typeName) {
		if (typeName == null) {
			return null;
		}

		String name = getWsdlName(typeName);
		if (IDE_CONTROLLER.equals(name)) {
			return DiskControllerType.IDE;
		}
		if (NVME_CONTROLLER.equals(name)) {
			return DiskControllerType.NVME;
		}

		DiskControllerSubType subType = asDiskControllerSubType(typeName);
		if (subType != null) {
			return getTypeFromSubType(subType);
		} else {
			return null;
		}
	}

	/**
	 * Returns the SCSI or SATA subtype for a vim controller name; unknown names are reported
	 * through convertIssue and give null.
	 */
	private DiskControllerSubType asDiskControllerSubType(TypeName typeName) {
		if (typeName == null) {
			return null;
		}

		if (isIDE(typeName) || isNVME(typeName)) {
			throw new AssertionError("Did not expect this to be called with IDE or NVMe");
		}

		String name = getWsdlName(typeName);
		DiskControllerSubType subType = VIM_TYPE_TO_SUB_TYPE.get(name);
		if (subType != null) {
			return subType;
		}

		convertIssue("Unrecognized controller: {0}", typeName);
		return null;
	}

	/**
	 * The parent type is chosen by the subtype's class; for example, PARA_VIRTUALIZED is a
	 * ScsiSubType, so it gives SCSI.
	 */
	private DiskControllerType getTypeFromSubType(DiskControllerSubType subType) {
		if (subType instanceof DiskControllerSubType.ScsiSubType) {
			return DiskControllerType.SCSI;
		} else if (subType instanceof DiskControllerSubType.SataSubType) {
			return DiskControllerType.SATA;
		} else {
			convertIssue("Don't know parent type of {0}", subType);
			return null;
		}
	}

	/**
	 * Example: supported [LsiLogic, PVSCSI, AHCI] with PVSCSI recommended gives SCSI
	 * [PARA_VIRTUALIZED, LSI_LOGIC_PARALLEL] and SATA [AHCI]. A controller type that can hold
	 * disks or drives but got no entry here takes all of its declared subtypes, and any remaining
	 * type gets an empty list. Calling this also fills the disk and drive controller caches.
	 */
	private Map<DiskControllerType, List<DiskControllerSubType>> getSubTypesMap() {
		if (subTypesMap == null) {
			Map<DiskControllerType, List<DiskControllerSubType>> m = new HashMap<>();
			TypeName[] supportedDiskControllers = guestOsDescriptor.getSupportedDiskControllerList();
			TypeName recommendedDiskController = guestOsDescriptor.getRecommendedDiskController();

			DiskControllerSubType preferredSubType = null;
			for (TypeName typeName : supportedDiskControllers) {

				if (isIDE(typeName) || isNVME(typeName)) {
					// IDE and NVMe types do not have an associated subtype
					continue;
				}
				DiskControllerSubType subType = asDiskControllerSubType(typeName);
				if (subType == null) {
					continue;
				}

				DiskControllerType curType = getTypeFromSubType(subType);
				if (curType == null) {
					continue;
				}

				// Compares TypeName objects, not WSDL names; a recommended controller that is not
				// in the supported list never becomes preferred.
				if (typeName.equals(recommendedDiskController)) {
					preferredSubType = subType;
				}

				// Add to the map
				List<DiskControllerSubType> soFar = m.get(curType);
				if (soFar == null) {
					soFar = new ArrayList<>();
					m.put(curType, soFar);
				}
				soFar.add(subType);
			}

			/**
			 * Controller types supported for disks or drives that have no entry from the
			 * guest OS supported disk controllers get all subtypes of the controller type.
			 */
			Set<DiskControllerType> forDisksAndDrives = new HashSet<>();
			forDisksAndDrives.addAll(getSupportedControllersForDisks());
			forDisksAndDrives.addAll(getSupportedControllersForDrives());
			for (DiskControllerType type : forDisksAndDrives) {
				if (!m.containsKey(type)) {
					// Use the subtypes from the controller type.
					Collection<DiskControllerSubType> subTypes = type.getSubTypes();
					List<DiskControllerSubType> list = new ArrayList<>(subTypes);
					m.put(type, list);
				}
			}

			// Only the lists for the controller type that the supported disk controller
			// for the guest OS has a preference in, should be reordered.
			if (preferredSubType != null) {
				// Only the list that already contains the preferred subtype is reordered to put it
				// first; the other lists keep their order.
				for (DiskControllerType curType : DiskControllerType.getAll()) {
					List<DiskControllerSubType> subTypes = m.get(curType);
					if (subTypes != null && subTypes.contains(preferredSubType)) {
						List<DiskControllerSubType> preferredOrder = createPreferredList(preferredSubType, subTypes);
						m.put(curType, preferredOrder);
					}
				}
			}

			// Ensure there is data for every controller type.
			for (DiskControllerType curType : DiskControllerType.getAll()) {
				if (!m.containsKey(curType)) {
					m.put(curType, Collections.<DiskControllerSubType>emptyList());
				}
			}

			subTypesMap = m;
		}
		return subTypesMap;
	}

	@Override
	public List<DiskControllerSubType> getDiskControllerSubTypes(DiskControllerType type) {
		Map<DiskControllerType, List<DiskControllerSubType>> m = getSubTypesMap();
		return m.get(type);
	}

	/**
	 * A null option means no support. When supportedDevice is null, an IDE option falls back to
	 * its IDE disk count, and support needs a maximum above zero; any other option is reported and
	 * treated as unsupported. Otherwise the controller supports disks if any entry is
	 * VirtualDiskOption.
	 */
	private boolean supportsDisk(VirtualControllerOption vcOption) {
		if (vcOption != null) {
			TypeName[] supportedDevices = vcOption.getSupportedDevice();
			if (supportedDevices == null) {
				if (vcOption instanceof VirtualIDEControllerOption) {
					// Cannot rely on supportedDevices for IDE controllers
					IntOption numIDEDisks = ((VirtualIDEControllerOption) vcOption).getNumIDEDisks();
					if (numIDEDisks == null) {
						convertIssue("No information about IDE disks on {0}", vcOption);
					} else if (numIDEDisks.getMax() > 0) {
						return true;
					}
				} else {
					convertIssue("Null supported devices on {0}", vcOption);
				}
				return false;
			}

			for (TypeName supportedDevice : supportedDevices) {
				if (DISK_OPTION.equals(getWsdlName(supportedDevice))) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	@Override
	public List<DiskControllerType> getSupportedControllersForDisks() {
		if (supportedForDisks == null) {

			TypeName recommendedDiskController = guestOsDescriptor.getRecommendedDiskController();
			DiskControllerType preferred = asDiskControllerType(recommendedDiskController);

			Collection<DiskControllerType> supportedTypes = new ArrayList<>();
			for (DiskControllerType type : DiskControllerType.getAll()) {
				VirtualControllerOption vcOption = getVirtualControllerOption(type);
				if (supportsDisk(vcOption)) {
					supportedTypes.add(type);
				}
			}

			supportedForDisks = createPreferredList(preferred, supportedTypes);
		}
		return supportedForDisks;
	}

	/**
	 * Returns the first device option that is an instance of the class, subclasses included, or
	 * null if there is none; a later match is never seen.
	 */
	private <T extends VirtualDeviceOption> T getDeviceOption(Class<T> clazz) {
		for (VirtualDeviceOption option : hardwareOption.getVirtualDeviceOption()) {
			if (clazz.isInstance(option)) {
				return clazz.cast(option);
			}
		}
		return null;
	}

	/**
	 * The default branch is reached only by a type outside the four handled here; a type with no
	 * matching device option gives null, which the support checks treat as unsupported.
	 */
	private VirtualControllerOption getVirtualControllerOption(DiskControllerType type) {
		final Class<? extends VirtualControllerOption> optionClass;
		switch (type) {
			case IDE:
				optionClass = VirtualIDEControllerOption.class;
				break;
			case NVME:
				optionClass = VirtualNVMEControllerOption.class;
				break;
			case SCSI:
				optionClass = VirtualSCSIControllerOption.class;
				break;
			case SATA:
				optionClass = VirtualSATAControllerOption.class;
				break;
			default:
				convertIssue("Unexpected disk controller type {0}", type);
				return null;
		}
		return getDeviceOption(optionClass);
	}

	/**
	 * Same rules as supportsDisk, with the IDE CD-ROM count as the fallback and VirtualCdromOption
	 * as the matching entry.
	 */
	private boolean supportsCdrom(VirtualControllerOption vcOption) {
		if (vcOption != null) {
			TypeName[] supportedDevices = vcOption.getSupportedDevice();
			if (supportedDevices == null) {
				if (vcOption instanceof VirtualIDEControllerOption) {
					// Cannot rely on supportedDevices for IDE controllers
					IntOption numIDECdroms = ((VirtualIDEControllerOption) vcOption).getNumIDECdroms();
					if (numIDECdroms == null) {
						convertIssue("No information about IDE cd-roms on {0}", vcOption);
					} else if (numIDECdroms.getMax() > 0) {
						return true;
					}
				} else {
					convertIssue("Null supported devices on {0}", vcOption);
				}
				return false;
			}

			for (TypeName supportedDevice : supportedDevices) {
				if (CDROM_OPTION.equals(getWsdlName(supportedDevice))) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	@Override
	public List<DiskControllerType> getSupportedControllersForDrives() {
		if (supportedForDrives == null) {

			TypeName recommendedCdromController = guestOsDescriptor.getRecommendedCdromController();
			DiskControllerType preferred = asDiskControllerType(recommendedCdromController);

			Collection<DiskControllerType> supportedTypes = new ArrayList<>();
			for (DiskControllerType type : DiskControllerType.getAll()) {
				VirtualControllerOption vcOption = getVirtualControllerOption(type);
				if (supportsCdrom(vcOption)) {
					supportedTypes.add(type);
				}
			}

			supportedForDrives = createPreferredList(preferred, supportedTypes);
		}
		return supportedForDrives;
	}

	/**
	 * Gives (min, max) without checking that min is at most max; callers check the IntOption for
	 * null first.
	 */
	private static Pair<Integer, Integer> asPair(IntOption intOption) {
		return ImmutablePair.of(intOption.getMin(), intOption.getMax());
	}

	/**
	 * IDE bounds come from the hardware option; SATA, SCSI and NVMe bounds come from the one PCI
	 * controller option. A missing NVMe bound is logged at info level, not through convertIssue,
	 * so strict mode does not throw for it.
	 */
	private Map<DiskControllerType, Pair<Integer, Integer>> getControllerCountsMap() {
		if (controllerCountsMap == null) {
			Map<DiskControllerType, Pair<Integer, Integer>> m = new HashMap<>();
			for (DiskControllerType curType : DiskControllerType.getAll()) {
				switch (curType) {
				case IDE:
					IntOption numIDEControllers = hardwareOption.getNumIDEControllers();
					if (numIDEControllers != null) {
						Pair<Integer, Integer> pair = asPair(numIDEControllers);
						m.put(curType, pair);
					} else {
						convertIssue("No IDE controller limits");
					}
					break;
				case SATA:
				case SCSI:
				case NVME:
					VirtualPCIControllerOption pciControllerOption = getDeviceOption(VirtualPCIControllerOption.class);
					if (pciControllerOption != null) {
						// Holds the bounds for whichever of SATA, SCSI or NVMe is current, despite
						// its name.
						IntOption numSCSIControllers = null;
						if (DiskControllerType.SCSI.equals(curType)) {
							numSCSIControllers = pciControllerOption.getNumSCSIControllers();
						} else if (DiskControllerType.SATA.equals(curType)) {
							numSCSIControllers = pciControllerOption.getNumSATAControllers();
						} else if (DiskControllerType.NVME.equals(curType)) {
							numSCSIControllers = pciControllerOption.getNumNVMEControllers();
                            if (numSCSIControllers == null) {
                                // No NVMe bounds reported, default to no controllers
                                numSCSIControllers = new IntOptionImpl(true, 0, 0, 0);
                                logger.info("Cannot determine controller bounds for type {0}, defaulting to no controllers supported", curType);
                            }
						} else {
							throw new AssertionError("Unexpected type: " + curType);
						}

						if (numSCSIControllers != null) {
							Pair<Integer, Integer> pair = asPair(numSCSIControllers);
							m.put(curType, pair);
						} else {
							convertIssue("PCI controller option had no bounds for type {0}", curType);
						}
					} else {
						convertIssue("No PCI controller option");
					}
					break;
				default:
					convertIssue("Unexpected disk controller type {0} when determining bounds", curType);
					break;
				}
			}
			// Ensure there is data for every controller type.
			for (DiskControllerType curType : DiskControllerType.getAll()) {
				// Types left without bounds after a reported issue get (0, 0), so the min and max
				// getters never receive a null pair.
				if (!m.containsKey(curType)) {
					m.put(curType, (Pair<Integer, Integer>) ImmutablePair.of(0, 0));
				}
			}

			controllerCountsMap = m;
		}
		return controllerCountsMap;
	}

	private Pair<Integer, Integer> getControllerCountBounds(DiskControllerType type) {
		Map<DiskControllerType, Pair<Integer, Integer>> m = getControllerCountsMap();
		return m.get(type);
	}

	@Override
	public Integer getMinimumDiskControllerCount(DiskControllerType type) {
		Pair<Integer, Integer> bounds = getControllerCountBounds(type);
		return bounds.getLeft();
	}

	@Override
	public Integer getMaximumDiskControllerCount(DiskControllerType type) {
		Pair<Integer, Integer> bounds = getControllerCountBounds(type);
		return bounds.getRight();
	}

	/**
	 * For each type with a controller option and device bounds, the slots are 0 to max-1, minus
	 * the SCSI controller's reserved unit. Example: SCSI with max 15, min 0 and reserved unit 7
	 * raises max to 16 and gives the 15 slots 0 to 6 and 8 to 15; SATA with max 30 gives 0 to 29.
	 * deviceCount only sets the initial list capacity.
	 */
	private Map<DiskControllerType, Collection<Integer>> getValidSlotsMap() {
		if (validSlotsMap == null) {
			Map<DiskControllerType, Collection<Integer>> m = new HashMap<>();

			for (DiskControllerType curType : DiskControllerType.values()) {
				VirtualControllerOption vcOption = getVirtualControllerOption(curType);
				if (vcOption != null) {
					IntOption devices = vcOption.getDevices();
					if (devices != null) {
						int max = devices.getMax();
						final Set<Integer> except;
						if (vcOption instanceof VirtualSCSIControllerOption) {
							VirtualSCSIControllerOption asScsiOption = ((VirtualSCSIControllerOption) vcOption);
							/**
							 * Holds the unit number reserved for the SCSI controller and should not be
							 * used for attaching disks
							 * 
							 * @see {@link VirtualSCSIControllerOption#getScsiCtlrUnitNumber()}
							 **/
							int scsiCtlrUnitNumber = asScsiOption.getScsiCtlrUnitNumber();
							except = Collections.singleton(scsiCtlrUnitNumber);

							// If min-devices is zero, one more slot is counted
							int min = devices.getMin();
							// With a minimum of zero, one extra slot is counted, which offsets the
							// reserved unit removed below.
							if (min == 0) {
								max++;
							}
						} else {
							except = Collections.emptySet();
						}

						int deviceCount = max - except.size();
						Collection<Integer> validSlots = new ArrayList<>(deviceCount);
						for (int slot = 0; slot < max; slot++) {
							if (!except.contains(slot)) {
								validSlots.add(slot);
							}
						}
						m.put(curType, validSlots);
					} else {
						convertIssue("Got null device-bounds from {0}", vcOption);
					}
				}
			}
			// Ensure there is data for every controller type.
			for (DiskControllerType curType : DiskControllerType.values()) {
				// Types with no option or no bounds get an empty set, so getValidSlots returns a
				// collection for every enum value.
				if (!m.containsKey(curType)) {
					m.put(curType, (Set<Integer>) Collections.<Integer>emptySet());
				}
			}
			validSlotsMap = m;
		}
		return validSlotsMap;
	}

	@Override
	public Collection<Integer> getValidSlots(DiskControllerType type) {
		Map<DiskControllerType, Collection<Integer>> m = getValidSlotsMap();
		return m.get(type);
	}

	private Map<NvmControllerType, Pair<Integer, Integer>> getNvmControllerCountsMap() {
		// Reads the volatile field once into a local, so the fast path needs no lock. The lock is
		// taken only while it is null, and the field is checked again inside the lock, so a single
		// thread builds the map.
		Map<NvmControllerType, Pair<Integer, Integer>> map = nvmControllerCountsMap;
		if (map == null) {
			synchronized (this) {
				map = nvmControllerCountsMap;
				if (map == null) {
					// The map is filled in a local variable and published only once it is
					// complete, so other threads never see a partial map.
					map = new HashMap<>();
					for (NvmControllerType type : NvmControllerType.getAll()) {
						switch (type) {
							case NVDIMM:
								IntOption numNVDIMMControllers = hardwareOption.getNumNVDIMMControllers();
								final Pair<Integer, Integer> range;
								if (numNVDIMMControllers != null) {
									range = asPair(numNVDIMMControllers);
								} else {
									// A missing NVDIMM bound is logged at info level and defaults
									// to (0, 0), so it does not throw in strict mode.
									logger.info("Cannot determine controller bounds for type {0}, defaulting to no controllers supported", type);
									// Defaulting to zero so that no controllers are expected.
									range = (Pair<Integer, Integer>) ImmutablePair.of(0, 0);
								}
								map.put(type, range);
								break;

							default:
								convertIssue("Unexpected NVM controller type {0}", type);
								break;
						}
					}
				}
				nvmControllerCountsMap = map;
			}
		}
		return map;
	}

	@Override
	public Integer getMinimumNvmControllerCount(NvmControllerType type) {
		// Reads the cached pair for the type; with the NVDIMM default in place, NVDIMM always has
		// one.
		return getNvmControllerCountsMap().get(type).getLeft();
	}

	@Override
	public Integer getMaximumNvmControllerCount(NvmControllerType type) {
		return getNvmControllerCountsMap().get(type).getRight();
	}

	@Override
	public String getRecommendedUSBController() {
		final TypeName usbControllerFromGuestOS = guestOsDescriptor.getRecommendedUSBController();
		USBControllerType usbControllerType;
		if (usbControllerFromGuestOS != null &&
			usbControllerFromGuestOS.getName() != null &&
			VirtualUSBXHCIController.class.getCanonicalName().equals(usbControllerFromGuestOS.getName())) {
			usbControllerType = USBControllerType.XHCI;
		} else {
			usbControllerType = USBControllerType.EHCI;
		}
		return RasdToUSBControllerType.getToRasdUSBControllerType(usbControllerType);
	}

	@Override
	public boolean getVbsSupported() {
		// A missing VBS option counts as not supported.
		final BoolOption vbsSupported = guestOsDescriptor.getVbsSupported();
		return vbsSupported != null ? vbsSupported.isSupported() : false;
	}

	/**
	 * A copy of this that shares the same options, without the memoized state.
	 */
	public ConfigOptionAsHardwareConfig copy() {
		return new ConfigOptionAsHardwareConfig(hardwareOption, guestOsDescriptor, hostReference, clusterReference);
	}

	/**
	 * The underlying hardware options
	 */
	public VirtualHardwareOption getHardwareOption() {
		return this.hardwareOption;
	}

	@Override
	public String toString() {
		// Built from the descriptor's OS id plus the host and cluster references, which serve only
		// here and in copy.
		return "OS: " + getOsId() + " (from host " + hostReference + " on " + clusterReference + ")";
	}
}
