// Stand-in for the binding's implementation classes of the data objects that only vCenter creates.
package com.vmware.vcenter.stub;

import com.vmware.vim.binding.dataservice.accesscontrol.AuthorizationService;
import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo;
import com.vmware.vim.binding.pbm.capability.provider.VaioDataServiceInfo;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileOperationOutcome;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HttpNfcLease;
import com.vmware.vim.binding.vim.OvfConsumer;
import com.vmware.vim.binding.vim.OvfManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.cluster.ConfigInfoEx;
import com.vmware.vim.binding.vim.cluster.DrsConfigInfo;
import com.vmware.vim.binding.vim.cluster.DrsFaults;
import com.vmware.vim.binding.vim.cluster.PlacementAction;
import com.vmware.vim.binding.vim.cluster.PlacementResult;
import com.vmware.vim.binding.vim.cluster.Recommendation;
import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vim.option.BoolOption;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementAction;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementResult;
import com.vmware.vim.binding.vim.vApp.VAppConfigInfo;
import com.vmware.vim.binding.vim.vApp.VmConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigOptionDescriptor;
import com.vmware.vim.binding.vim.vm.GuestOsDescriptor;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vim.vm.ToolsConfigInfo;
import com.vmware.vim.binding.vim.vm.VirtualHardwareOption;
import com.vmware.vim.binding.vim.vm.device.VirtualCdromOption;
import com.vmware.vim.binding.vim.vm.device.VirtualDiskOption;
import com.vmware.vim.binding.vim.vm.device.VirtualIDEControllerOption;
import com.vmware.vim.binding.vim.vm.device.VirtualNVMEControllerOption;
import com.vmware.vim.binding.vim.vm.device.VirtualPCIControllerOption;
import com.vmware.vim.binding.vim.vm.device.VirtualSATAControllerOption;
import com.vmware.vim.binding.vim.vm.device.VirtualSCSIControllerOption;
import com.vmware.vim.binding.vsm.ProviderInfo;

/**
 * Each nested class joins DataObjectImpl to one binding interface and has an empty body, so it
 * declares no typed fields of its own. The binding's own implementation classes declare a field
 * with a getter and a setter for each property.
 */
final class Data {

   private Data() {
   }

   static final class About extends DataObjectImpl implements AboutInfo { }
   static final class Content extends DataObjectImpl implements ServiceInstanceContent { }
   static final class ComputeConfig extends DataObjectImpl implements ComputeResource.ConfigInfo { }
   static final class ClusterConfig extends DataObjectImpl implements ConfigInfoEx { }
   static final class DrsConfig extends DataObjectImpl implements DrsConfigInfo { }
   static final class DatastoreSummary extends DataObjectImpl implements Datastore.Summary { }
   static final class DatastoreInfo extends DataObjectImpl implements Datastore.Info { }
   static final class HostMount extends DataObjectImpl implements Datastore.HostMount { }
   static final class Mount extends DataObjectImpl implements MountInfo { }
   static final class PodEntry extends DataObjectImpl implements StorageResourceManager.PodStorageDrsEntry { }
   static final class SdrsConfig extends DataObjectImpl implements StorageResourceManager.StorageDrsConfig { }
   static final class PodConfig extends DataObjectImpl implements StorageResourceManager.PodConfig { }
   static final class VAppConfig extends DataObjectImpl implements VAppConfigInfo { }
   static final class Tools extends DataObjectImpl implements ToolsConfigInfo { }
   static final class VmVAppConfig extends DataObjectImpl implements VmConfigInfo { }
   static final class VAppSummary extends DataObjectImpl implements VirtualApp.Summary { }
   static final class Task extends DataObjectImpl implements TaskInfo { }
   static final class LeaseInfo extends DataObjectImpl implements HttpNfcLease.Info { }
   static final class DeviceUrl extends DataObjectImpl implements HttpNfcLease.DeviceUrl { }
   static final class ImportSpecResult extends DataObjectImpl implements OvfManager.CreateImportSpecResult { }
   static final class OstNode extends DataObjectImpl implements OvfConsumer.OstNode { }
   static final class OvfSection extends DataObjectImpl implements OvfConsumer.OvfSection { }
   static final class SpecItem extends DataObjectImpl implements CustomizationSpecItem { }
   static final class Spec extends DataObjectImpl implements CustomizationSpecItem.Spec { }
   static final class Placement extends DataObjectImpl implements PlacementResult { }
   static final class PlaceAction extends DataObjectImpl implements PlacementAction { }
   static final class StoragePlacement extends DataObjectImpl implements StoragePlacementResult { }
   static final class StorageAction extends DataObjectImpl implements StoragePlacementAction { }
   static final class Recommend extends DataObjectImpl implements Recommendation { }
   static final class Fault extends DataObjectImpl implements DrsFaults { }
   static final class Relocate extends DataObjectImpl implements RelocateSpec { }
   static final class DiskLocator extends DataObjectImpl implements RelocateSpec.DiskLocator { }
   static final class OptionDescriptor extends DataObjectImpl implements ConfigOptionDescriptor { }
   static final class Option extends DataObjectImpl implements ConfigOption { }
   static final class HardwareOption extends DataObjectImpl implements VirtualHardwareOption { }
   static final class GuestOs extends DataObjectImpl implements GuestOsDescriptor { }
   static final class Bool extends DataObjectImpl implements BoolOption { }
   static final class IdeOption extends DataObjectImpl implements VirtualIDEControllerOption { }
   static final class PciOption extends DataObjectImpl implements VirtualPCIControllerOption { }
   static final class ScsiOption extends DataObjectImpl implements VirtualSCSIControllerOption { }
   static final class SataOption extends DataObjectImpl implements VirtualSATAControllerOption { }
   static final class NvmeOption extends DataObjectImpl implements VirtualNVMEControllerOption { }
   static final class DiskOption extends DataObjectImpl implements VirtualDiskOption { }
   static final class DiskBackingOption extends DataObjectImpl implements VirtualDiskOption.FlatVer2BackingOption { }
   static final class CdromOption extends DataObjectImpl implements VirtualCdromOption { }
   static final class Profile extends DataObjectImpl implements CapabilityBasedProfile { }
   static final class Outcome extends DataObjectImpl implements ProfileOperationOutcome { }
   static final class Schema extends DataObjectImpl implements CapabilityObjectSchema { }
   static final class SchemaNamespace extends DataObjectImpl implements CapabilityObjectSchema.NamespaceInfo { }
   static final class LineOfService extends DataObjectImpl implements LineOfServiceInfo { }
   static final class VaioLineOfService extends DataObjectImpl implements VaioDataServiceInfo { }
   static final class PrivilegeResult extends DataObjectImpl implements AuthorizationService.PrivilegeCheckResult { }
   static final class Provider extends DataObjectImpl implements ProviderInfo { }
}
