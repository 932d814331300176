package com.vmware.ovfs.activities;
import com.vmware.content.library.item.StorageTypes;
import com.vmware.content.library.item.downloadsession.FileTypes;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.OvfCommons;
import com.vmware.ovfs.VAppTree;
import com.vmware.ovfs.activities.state.DiskItem;
import com.vmware.ovfs.activities.state.OvfTransferItem;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.ovfs.util.ChecksumInfo;
import com.vmware.ovfs.util.DatastoreUtil;
import com.vmware.ovfs.util.TransferServiceUtil;
import com.vmware.transfer.ItemType;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferItem;
import com.vmware.transfer.TransferService;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.common.services.validations.SimpleActivityValidator;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.DatastoreMappingParams;
import com.vmware.vcenter.ovf.DiskProvisioningType;
import com.vmware.vcenter.ovf.ImportSessionTypes;
import com.vmware.vcenter.vdcs.VAppStartupModel;
import com.vmware.vcenter.vdcs.VAppStartupProvider;
import com.vmware.vcenter.vdcs.VirtualMachineSpec;
import com.vmware.vcenter.vdcs.VmVAppModel;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vdcs.util.MockedAsyncContext;
import com.vmware.vdcs.vapp.VAppInternalService;
import com.vmware.vim.binding.vim.HttpNfcLease;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.vApp.EntityConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcInventory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Go through each state of an import session, including preparing, creation, monitoring
 * the import session and rollback.
 */
@TransientActivity
public class ImportSessionActivity extends SimpleTaskActivity<Void>
                                   implements SimpleActivityValidator,
                                              AuditableSimpleActivity<Void> {

   private static final Logger logger = LoggerHelper.getLogger(ImportSessionActivity.class);
   private static final ImportSessionActivity PHASES = Phases.of(ImportSessionActivity.class);

   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   @Autowired
   @Qualifier("ovfTransferService")
   private TransferService transferService;

   @Autowired
   private TransferServiceUtil transferUtil;

   @Autowired
   private VAppInternalService vappInternal;

   @Autowired
   private VAppStartupProvider vappStartup;

   private TargetInfo targetInfo;

   private ImportSessionTypes.CreateSpec importParams;

   private ManagedObjectReference importLeaseRef;

   private HttpNfcLease.Info importLeaseInfo;

   private ImportSessionTypes.Info importSession;

   private Map<String, ChecksumInfo> manifestMap = null;

   private VAppTree vappTree;

   private String transferSessionToken;

   private String transferSessionId;

   private Map<String, OvfTransferItem> importFileItems;

   private List<DiskItem> diskItems;

   private Map<String, VirtualDevice.FileBackingInfo> diskDeviceKeyMap;

   // Files which have been prepared by prepare session but not yet processed into disk
   // items and sent to transfer session.
   //
   List<FileTypes.Info> preparedFileList;

   private Map<String, StorageTypes.Info> storageInfos;

   private boolean fromLibrary;

   /**
    * Is content in OVA format
    */
   private boolean isSourceOva = false;

   private List<Structure> instantiationParams;

   private String sourceSslThumbprint;

   /**
    * Set state, logging the previous state when it changes.
    */
   private void setState(ImportSessionTypes.State newState) {
      ImportSessionTypes.State oldState = importSession.getState();
      if (oldState != newState) {
         logger.debug("Changing state from {0} to {1}", oldState, newState);
      }
      importSession.setState(newState);
   }

   private Phase getTargetDiskBackingInfo() {
      ManagedObjectReference entityRef = importLeaseInfo.getEntity();

      GetDiskBackingInfoActivity activity = new GetDiskBackingInfoActivity(entityRef);
      Future<Map<String, VirtualDevice.FileBackingInfo>> future = executor.submit(activity);
      registerFuture("getDiskBackingInfo", future);
      logger.debug("Requested getting disk backing info for entity {0}", entityRef.getValue());
      return PHASES.phaseGetTargetDiskBackingInfoResult(entityRef);
   }

   public Phase phaseGetTargetDiskBackingInfoResult(ManagedObjectReference entityRef) {
      try {
         logger.debug("Getting disk backing info for entity {0}", entityRef.getValue());

         diskDeviceKeyMap = getFutureResult("getDiskBackingInfo");
         logger.debug("Got disk backing info: \n{0} for entity {1}", diskDeviceKeyMap, entityRef);
         return configureTransferSession();

      } catch (ExecutionException e) {
         Throwable cause = e.getCause();

         logger.error("Failed to get disk backing info for entity {0}", entityRef);
         if (cause instanceof Error) {
            setErrorState((Error) cause);
         } else {
            setErrorStateInternalServerError(cause);
         }

         return PHASES.phaseMonitorSession();
      }
   }

   private Phase configureTransferSession() {
      HttpNfcLease.DeviceUrl[] deviceUrls = importLeaseInfo.getDeviceUrl();

      if (deviceUrls == null || deviceUrls.length == 0) {
         logger.debug("No device URLs in lease, going right to instantiate");
         renew();
         setState(ImportSessionTypes.State.IMPORT_INSTANTIATING);
         return PHASES.phaseMonitorSession();
      }

      if (logger.isDebugEnabled()) {
         logger.debug("Configuring transfer of {0}...", Arrays.asList(deviceUrls));
      }

      Map<String, List<VirtualDevice.FileBackingInfo>> diskHrefMap =
            new HashMap<String, List<VirtualDevice.FileBackingInfo>>();

      List<TransferItem> items = null;
      if (this.isSourceOva) {
         items = new ArrayList<TransferItem>();
         TransferItem transferItem = transferUtil.createTransferItemForImportOva("disk-content.ova", deviceUrls,
               importFileItems, manifestMap);
         if (transferItem != null) {
            items.add(transferItem);
         }
      } else {
         items = transferUtil.createTransferItemsForImport(deviceUrls, diskDeviceKeyMap, importFileItems,
               diskHrefMap, manifestMap);
      }

      if (fromLibrary) {
         // Content is from CL

         // Map file name to content uri
         Map<String, URI> transferUrlMap = new HashMap<String, URI>();
         for (FileTypes.Info fileInfo : preparedFileList) {
            StorageTypes.Info storageInfo = storageInfos.get(fileInfo.getName());
            if (storageInfo == null) {
               logger.error("No storage info found for prepared file {0}",
                     fileInfo.getName());
               setErrorStateInternalServerErrorNoMessage();
               return PHASES.phaseMonitorSession();
            }

            URI storageUri = storageInfo.getStorageUris().get(0);
            transferUrlMap.put(fileInfo.getName(), storageUri);
         }

         List<TransferItem> fileItems = new ArrayList<TransferItem>();
         diskItems = new ArrayList<DiskItem>();

         for (TransferItem transferItem : items) {
            // Fill in the source uri for transfer item
            URI sourceUri = transferUrlMap.get(transferItem.getName());
            if (sourceUri == null) {
               logger.error("No transfer uri found for transfer item {0}",
                     transferItem.getName());
               setErrorStateInternalServerErrorNoMessage();
               return PHASES.phaseMonitorSession();
            }

            // Disk item: Fill in the target backing info
            boolean useNfcCopy = transferUtil.useCopyOptimization();
            List<VirtualDevice.FileBackingInfo> fileBackingInfos = diskHrefMap.get(transferItem.getName());
            updateTransferItem(transferItem, sourceUri, fileBackingInfos, useNfcCopy);
            fileItems.add(transferItem);
         }

         logger.debug("Disk items: {0}", diskItems);

         // Release the download session before creating the transfer session
         releaseDownloadSession();

         logger.debug("Requesting creation of transfer session for CL...");
         AsyncCallbackFuture<String> asyncCallback = new AsyncCallbackFuture<String>();
         transferService.createSession(transferSessionToken, fileItems, asyncCallback);
         registerFuture("createTransferSession", asyncCallback);
         logger.debug("Requested creation of transfer session for CL");
      } else {
         if (resolveTransferItems(items) == false) {
            Error error = new VapiErrorBuilder(InvalidArgument.class)
               .append(MessageKeys.invalid_pull_source).build();
            setErrorState(error);
            return PHASES.phaseMonitorSession();
         }

         logger.debug("Requesting addition of items with new transfer session");
         AsyncCallbackFuture<String> asyncCallback = new AsyncCallbackFuture<String>();
         transferService.createSession(transferSessionToken, items, asyncCallback);
         registerFuture("createTransferSession", asyncCallback);
         logger.debug("Requested addition of items with new transfer session");
      }

      if (logger.isDebugEnabled())
         logger.debug("Configuring transfer of {0}", Arrays.asList(deviceUrls));
      return PHASES.phaseGetConfigureTransferSessionResult();
   }

   // Fill in the target backing info for transfer item
   private void updateTransferItem(TransferItem transferItem, URI sourceUri,
                                       List<VirtualDevice.FileBackingInfo> fileBackingInfos,
                                       boolean useNfcCopy) {
      TransferEndpoint source = new TransferEndpoint();
      source.setUri(sourceUri);
      if (useNfcCopy && ItemType.DISK.equals(transferItem.getType())
            && "ds".equals(sourceUri.getScheme())) { // Detect ova import from content library
         // Use direct datastore path for source uri
         StorageTypes.Info storageInfo = storageInfos.get(transferItem.getName());

         List<URI> uris = storageInfo.getStorageUris();
         assert (uris.size() == 1);
         source.setUri(uris.get(0));

         // Set provision type for target
         DiskProvisioningType diskType = null;
         if(targetInfo.isResourcePoolTarget()) {
            DatastoreMappingParams dsMappingParams
               = OvfCommons.getOvfParameter(instantiationParams, DatastoreMappingParams.class);
            assert (dsMappingParams != null);
            diskType = dsMappingParams.getTargetProvisioningType();
         }

         transferItem.setTargets(new ArrayList<TransferEndpoint>());
         for (VirtualDevice.FileBackingInfo backingInfo : fileBackingInfos) {
            TransferEndpoint targetEndpoint = new TransferEndpoint();
            String dsUrl = DatastoreUtil.getDatastoreUrl(this.vcVimHandleFactory, backingInfo.getDatastore());
            URI targetFileUri;
            try {
               targetFileUri = new URI(null, dsUrl + DatastoreUtil.getRelativeFilePath(backingInfo.getFileName()), null);
            } catch (URISyntaxException e) {
               throw new IllegalArgumentException(e);
            }
            targetEndpoint.setUri(targetFileUri);
            transferItem.getTargets().add(targetEndpoint);
            logger.debug("Set transfer item source: {0}, target: {1}, disk type: {2}",
               source.getUri(), targetFileUri, (diskType != null) ? diskType : "Unknown");
         }

         transferItem.setTargetDiskFormat(transferUtil.getDiskFormatFromDiskType(diskType));
      }

      transferItem.setSource(source);
   }

   /**
    * Resolve relative uri from ovf to absolute uri by resolving against the pull source
    * @param items
    * @return false if pull source does not match
    */
   private boolean resolveTransferItems(List<TransferItem> items) {
      // Prepare uri for transfer items
      if (ImportSessionTypes.SourceType.PULL_SOURCE.equals(importParams.getSourceType())) {
         // Fill in source uri of transfer item by resolving
         URI pullSource = importParams.getPullSource();

         for (TransferItem transferItem : items) {
            URI uri = pullSource.resolve(transferItem.getName());

            // Verify scheme & host & port are the same as pull source
            if (!pullSource.getScheme().equals(uri.getScheme())
                  || !pullSource.getHost().equals(uri.getHost())
                  || pullSource.getPort() != uri.getPort()) {
               return false;
            }

            // Add transfer endpoint info for source
            TransferEndpoint source = new TransferEndpoint();
            source.setSslCertificateThumbprint(sourceSslThumbprint);

            if (isSourceOva && ItemType.SOURCE_OVA.equals(transferItem.getType())) { // Handle ova streaming from source
               source.setUri(pullSource);
               transferItem.setSource(source);
            } else {
               source.setUri(uri);
               transferItem.setSource(source);
            }
         }

         return true;
      }
      return true;
   }

   public Phase phaseGetConfigureTransferSessionResult() {
      try {
         logger.debug("Get transfer session id ...");
         transferSessionId = getFutureResult("createTransferSession");
         logger.debug("Got transfer session id {0}", transferSessionId);

         refreshTransferState(true);
         return PHASES.phaseUpdateSessionFileInfo(ImportSessionTypes.State.IMPORT_FILE_TRANSFER);
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();

         logger.error("Failed to configure transfer session");
         if (cause instanceof Error) {
            setErrorState((Error) cause);
         } else {
            setErrorStateInternalServerError(cause);
         }

         return PHASES.phaseMonitorSession();
      }
   }

   public Phase phaseGetCompleteLeaseResult() {
      if (importLeaseRef != null) {
         try {
            logger.debug("Check lease completion result...");
            this.getFutureResult("exportLeaseComplete");
            logger.debug("Lease completion succeeded");
         } catch (ExecutionException e) {
            Throwable cause = e.getCause();

            logger.error("Failed to complete import lease");
            setErrorStateInternalServerError(cause);
            return PHASES.phaseRollbackCreation();
         }
         importLeaseRef = null;
      }

      return completedHttpNfcLease();
   }

   /**
    * Wrap up the creation of the vApp: update the ids of the imported entities
    * and request their finalization.
    */
   private Phase completedHttpNfcLease() {
      try {
         // update entity id in vApp config and completed list
         String entityId = IdUtils.toVapiId(importLeaseInfo.getEntity());
         updateIds(vappTree, entityId, null);
      } catch (Error e) {
         setErrorState(e);
         return PHASES.phaseRollbackCreation();
      }

      Collection<String> vapiIds = new ArrayList<String>();
      finalizeVAppTree(vappTree, vapiIds);
      return PHASES.phaseGetFinalizeResult(vapiIds);
   }

   /**
    * Update this vm/vapp and all its children with the ids assigned to the
    * entities in this import.
    *
    * @param vAppTree
    *           tree of vm/vapp to update
    * @param id
    *           id of this vm/vapp
    * @param parent
    *           parent's id if known. Can be null.
    * @throws Error
    */
   private void updateIds(VAppTree vAppTree, String id, String parent) {
      try {
         if (vAppTree.isVApp()) {
            vAppTree.getVAppSpec().getVApp().setId(id);

            try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
               VcInventory inventory = vcHandle.getInventory();

               ManagedObjectReference moRef;
               try {
                  moRef = IdUtils.getMoRef(id);
               } catch (IllegalArgumentException e) {
                  throw new VapiErrorBuilder(NotFound.class)
                  .append(MessageKeys.object_not_found, id).build();
               }

               VirtualApp vapp = inventory.getVirtualApp(moRef);

               logger.debug("Get entity configs for {0}...", moRef);
               EntityConfigInfo[] entityConfigs = vapp.getVAppConfig().getEntityConfig();
               logger.debug("Got entity configs for {0}", moRef);

               if (entityConfigs != null) {
                  for (EntityConfigInfo entityConfig : entityConfigs) {

                     VAppTree childTree = vAppTree.getChild(entityConfig.getTag());
                     if (childTree == null) {
                        throw new VapiErrorBuilder(NotFound.class)
                              .append(MessageKeys.object_not_found, entityConfig.getTag()).build();
                     }

                     String childId = IdUtils.toVapiId(entityConfig.getKey());
                     //recursively update children's ids
                     updateIds(childTree, childId, id);
                  }
               }
            }
         } else {
            VirtualMachineSpec vmSpec = vAppTree.getVirtualMachineSpec();
            vmSpec.getVm().setId(id);
            // Ensure VmVAppModel is created
            VmVAppModel vmVAppModel = vmSpec.getVappVm();
            if (vmVAppModel == null) {
               vmVAppModel = new VmVAppModel();
               vmSpec.setVappVm(vmVAppModel);
            }
            vmVAppModel.setId(id);
            vmVAppModel.setVApp(parent);
         }
      } catch (Throwable undeclared$) {
         throw rethrow$(undeclared$);
      }
   }

   /**
    * Finalize each (vm and vApp) entity in the vapp tree, updating model stores
    * with their vSphere references.
    */
   private void finalizeVAppTree(VAppTree vappTree, Collection<String> vapiIds) {
      String vapiId = vappTree.getVapiId();
      if (vappTree.isVApp()) {
         logger.debug("Requesting finalization of vApp {0}, ovf-id {1}", vapiId, vappTree.getOvfId());
         Future<?> future
               = vappInternal.finalizeVAppCreation(vapiId, vappTree.getVAppSpec(), null);
         registerFuture("completion:" + vapiId, future);
         vapiIds.add(vapiId);
         logger.debug("Requested finalization of vApp {0}", vapiId);

         // recursively finalize all children
         for (VAppTree child : vappTree.getChildren()) {
            finalizeVAppTree(child, vapiIds);
         }
         return;
      }

      logger.debug("Requesting finalization of vm {0}, ovf-id {1}", vapiId, vappTree.getOvfId());
      if (!targetInfo.isResourcePoolTarget()) {
         throw expectedVdcOrRp();
      }
   }

   public Phase phaseGetFinalizeResult(Collection<String> vapiIds) {
      for (String vapiId : vapiIds) {
         try {
            logger.debug("Checking result of finalization of {0}...", vapiId);
            getFutureResult("completion:" + vapiId);
            logger.debug("Checked result of finalization of {0}", vapiId);
         } catch (ExecutionException e) {
            Throwable cause = e.getCause();

            logger.error("Finalize step failed");
            if (cause instanceof Error) {
               setErrorState((Error) cause);
            } else {
               setErrorStateInternalServerError(cause);
            }
            return PHASES.phaseRollbackCreation();
         }
      }

      Collection<String> vapiIds1 = new ArrayList<String>();

      updateVAppStartupModels(vappTree, vapiIds1);
      return PHASES.phaseGetUpdateStartupResult(vapiIds1);
   }

   private void updateVAppStartupModels(VAppTree vAppTree, Collection<String> vapiIds) {
      VAppStartupModel startupModel = vAppTree.getVAppStartupModel();
      if (startupModel != null) {
         String vapiId = vAppTree.getVapiId();
         logger.debug("Request setting startup of {0}...", vapiId);
         MockedAsyncContext<Void> future = new MockedAsyncContext<Void>();
         if (vAppTree.isVApp()) {
            vappStartup.update(vapiId, startupModel, future);
         } else {
            vappStartup.updateByVm(vapiId, startupModel, future);
         }
         registerFuture("updateStartup:" + vapiId, future);
         vapiIds.add(vapiId);
         logger.debug("Requested setting startup of {0}", vapiId);
      }

      // recursively update all children
      for (VAppTree child : vAppTree.getChildren()) {
         updateVAppStartupModels(child, vapiIds);
      }
   }

}
