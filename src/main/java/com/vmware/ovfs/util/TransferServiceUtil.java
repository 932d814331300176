/*
 * Builds transfer-service work items for OVF and OVA import and export, and reads the transfer
 * states that polling returns. The import builders combine HTTP NFC lease device URLs with parsed
 * OVF file items. They produce either one item per file href or one SOURCE_OVA item with one OVA
 * target per file, and they require every NVRAM file item to have a device URL. The export
 * builders pair each file with a source endpoint and a served or mapped target, and add a manifest
 * item when the target is a download. The remaining methods compute progress, errors, file info,
 * file content and checksum mismatches from lists of TransferItemState. The only mutable state is
 * the copy-optimization flag, which init reads once after construction.
 */
package com.vmware.ovfs.util;

import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.activities.state.OvfTransferItem;
import com.vmware.ovfs.activities.state.OvfTransferItem.OvfFileItem;
import com.vmware.ovfs.impl.OvfUnexpectedErrorFactory;
import com.vmware.transfer.ItemType;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferEndpointState;
import com.vmware.transfer.TransferError;
import com.vmware.transfer.TransferItem;
import com.vmware.transfer.TransferItem.DiskFormat;
import com.vmware.transfer.TransferItem.OvaTransferOption;
import com.vmware.transfer.TransferItemState;
import com.vmware.transfer.TransferStatus;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.DiskProvisioningType;
import com.vmware.vcenter.ovf.ImportSessionTypes.PushSourceOvfOption;
import com.vmware.vcenter.ovf.OvfFileInfo;
import com.vmware.vcenter.ovf.OvfFileInfo.FileType;
import com.vmware.vim.binding.vim.HttpNfcLease;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice.FileBackingInfo;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Utilities for transferring files.
 */
@Component
public class TransferServiceUtil {

   /**
    * Shared logger; its messages use {0}-style placeholders that the arguments fill in order.
    */
   private static final Logger logger = LoggerHelper.getLogger(TransferServiceUtil.class.getName());

   /**
    * URI used by transfer endpoints that are served over HTTP.
    */
   private static final URI HTTP_SERVED_ENDPOINT_URI = URI.create("http:/");

   /**
    * URI used by transfer endpoints that carry text content.
    */
   private static final URI TEXT_ENDPOINT_URI = URI.create("text:/");

   /**
    * URI used by the source endpoint of the generated manifest item.
    */
   private static final URI MANIFEST_ENDPOINT_URI = URI.create("manifest:/");

   /**
    * Transfer service configuration key. init requires it to be true whenever the OVF disk copy
    * optimization key is true.
    */
   private static final String TRANSFER_SERVICE_COPY_OPTIMIZATION = "transfersvc.enableCopyOptimization";

   /**
    * OVF configuration key that init reads into useCopyOptimization; it defaults to true when it
    * is not configured.
    */
   private static final String USE_DISK_COPY_OPTIMIZATION = "ovf.useDiskCopyOptimization";

   /**
    * Suffix that marks a lease import key as an NVRAM device. containsNvramFile tests import keys
    * against it, so "x/nvram" matches and "x/nvram1" does not.
    */
   private static final String NVRAM_DEVICE_KEY_SUFFIX = "/nvram";

   /**
    * Set by the constructor and read only in init.
    */
   private ConfigurationService configurationService;

   /**
    * Cached by init. It stays false until init has run, so useCopyOptimization() reports off if it
    * is called before the container invokes init.
    */
   private boolean useCopyOptimization;

   /**
    * Only stores the service; no configuration is read until init.
    */
   @Autowired
   public TransferServiceUtil(ConfigurationService configurationService) {
      this.configurationService = configurationService;
   }

   /**
    * Runs once after injection. Both keys default to true, so an empty configuration passes; disk
    * copy on with transfer copy off throws AssertionError and fails bean creation.
    */
   @PostConstruct
   public void init() {
      // The disk copy setting decides whether the transfer service setting needs checking at all.
      useCopyOptimization = configurationService.getBoolean(USE_DISK_COPY_OPTIMIZATION, true);

      // The transfer service key is read only when disk copy optimization is on; with it off, any
      // value of that key is accepted.
      if (useCopyOptimization && !configurationService.getBoolean(TRANSFER_SERVICE_COPY_OPTIMIZATION, true)) {
         throw new AssertionError(TRANSFER_SERVICE_COPY_OPTIMIZATION + " must be true if " + USE_DISK_COPY_OPTIMIZATION
               + " is true");
      }

      logger.debug("Ovf copy optimization status: {0}", useCopyOptimization ? "on" : "off");
   }

   /**
    * Builds one TransferItem per distinct file href. Several device URLs can map to the same file
    * href, so their endpoints pile up as targets of one item. For disks, the backing info of each
    * device URL is looked up by device key and appended to the caller's diskHrefMap under the
    * href. An unknown import key throws NotFound unless it ends in "/nvram". NVRAM items in the
    * OVF that no URL matched throw InternalServerError after the loop.
    */
   public List<TransferItem> createTransferItemsForImport(HttpNfcLease.DeviceUrl[] deviceUrls,
         Map<String, VirtualDevice.FileBackingInfo> diskImportKeyMap, Map<String, OvfTransferItem> ovfTransferItems,
         Map<String, List<FileBackingInfo>> diskHrefMap, Map<String, ChecksumInfo> manifestMap) {
      // Only a null array returns early, and the empty list returned is immutable. An empty array
      // still runs the NVRAM check, so an OVF that has NVRAM items and no URLs throws.
      if (deviceUrls == null) {
         logger.warn("Creating empty list of transfer items");
         return Collections.emptyList();
      }
      // Log only; the count here includes URLs that are later ignored.
      logger.debug("Creating transfer items for {0} device URLs", deviceUrls.length);

      // Each OvfTransferItem will correspond to one or more device URLs
      Map<String, TransferItem> transferItems = new LinkedHashMap<>();

      // Collect a map of nvram item and we will use to validate the DeviceUrl that matches the TransferItem.
      // For some case, in diskImportKeyMap and deviceUrls may not contain nvram files.so we need to ignore it,
      // and and also check if ovfTransferItems contains nvram items that no DeviceUrl matches it.
      Map<String, OvfTransferItem> nvramItems = ovfTransferItems.entrySet().stream()
            .filter(e -> FileType.NVRAM.equals(e.getValue().getType()))
            .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));

      // Each URL first removes its import key from nvramItems, so whatever is left after the loop
      // is an NVRAM item that no URL matched.
      for (HttpNfcLease.DeviceUrl deviceUrl : deviceUrls) {
         // The device key differs from the import key. It is used only to find the disk's file
         // backing in diskImportKeyMap.
         String key = deviceUrl.getKey();
         String importKey = deviceUrl.getImportKey();

         // remove item that had DeviceUrl that matched with it.
         nvramItems.remove(importKey);

         // ovfTransferItems is keyed by import key, the same key the lease reports for each device
         // URL.
         OvfTransferItem ovfTransferItem = ovfTransferItems.get(importKey);
         if (ovfTransferItem == null) {
            // Decides between skipping and failing. For example, an unknown key "x/nvram" is
            // skipped, while an unknown key "x/disk" throws NotFound.
            if (containsNvramFile(importKey)) {
               // ignore this DeviceUrl that is for nvram file, as it is not in the vm template.
               logger.debug("Ignore NVRAM device URL that does not exist in the OVF template for import key {0}",
                     importKey);
            } else {
               logger.error("Could not find OvfTransferItem for import key {0}", importKey);
               // Throwing discards every item built so far; diskHrefMap may already hold entries
               // added for earlier URLs.
               throw new VapiErrorBuilder(NotFound.class).append(MessageKeys.object_not_found, importKey).build();
            }
         } else if (ovfTransferItem.isBlank()) {
            // ignore this device URL that does not have corresponding information in the OvF
         } else {
            // Only the DISK file type counts as a disk. NVRAM, manifest and every other type
            // become FILE items and are sent with PUT.
            boolean isDisk = FileType.DISK.equals(ovfTransferItem.getType());

            List<OvfFileItem> fileItems = ovfTransferItem.getFileItems();
            // If an OVF item has several file items, the same device URL becomes a target of each
            // file's item.
            for (OvfFileItem fileItem : fileItems) {
               URI uri;
               // The URL is parsed once per file item, so an invalid URL fails on the first file
               // item, and an item with no file items never parses it.
               String urlString = deviceUrl.getUrl();
               try {
                  uri = new URI(urlString);
               } catch (URISyntaxException e) {
                  logger.error(e, "Import lease device URL contained invalid URI: {0}", urlString);
                  // Wraps the checked syntax error as an unchecked vAPI error so the caller's flow
                  // is aborted.
                  throw OvfUnexpectedErrorFactory.asVapiError(e);
               }
               // Each file item gets its own endpoint object, so no two items share a target
               // instance.
               TransferEndpoint transferEndpoint = new TransferEndpoint();
               transferEndpoint.setUri(uri);
               transferEndpoint.setSslCertificateThumbprint(deviceUrl.getSslThumbprint());
               transferEndpoint.setUseHttpPost(isDisk); // Disks use POST, files use PUT

               // Transfer items are keyed by the file href
               String transferItemKey = fileItem.getHref();

               // The first URL seen for an href creates the item; later URLs only add targets.
               // Size and checksum algorithm therefore come from the first file item seen with
               // that href.
               TransferItem transferItem = transferItems.get(transferItemKey);
               if (transferItem == null) {
                  transferItem = new TransferItem();
                  ItemType itemType;
                  if (isDisk) {
                     itemType = ItemType.DISK;
                  } else {
                     itemType = ItemType.FILE;
                  }
                  transferItem.setType(itemType);
                  transferItem.setName(transferItemKey);
                  transferItem.setTargets(new ArrayList<TransferEndpoint>());
                  transferItem.setSizeInBytes(fileItem.getSizeInBytes());

                  // The checksum algorithm is set only when the manifest lists this href;
                  // otherwise it stays unset and no checksum is computed for that item.
                  if (manifestMap != null && manifestMap.size() > 0 && manifestMap.containsKey(transferItemKey)) {
                     ChecksumInfo checksumInfo = manifestMap.get(transferItemKey);
                     transferItem.setChecksumAlgorithm(checksumInfo.getChecksumAlgorithm().algorithm());
                  }

                  // The LinkedHashMap keeps items in the order their hrefs were first seen, and
                  // that order is the order of the returned list.
                  transferItems.put(transferItemKey, transferItem);
               }
               // Runs for new and existing items alike, so a file served by two device URLs ends
               // with two targets.
               transferItem.getTargets().add(transferEndpoint);

               // Disk backing tracking is skipped when diskImportKeyMap is null. When it is
               // non-null, diskHrefMap must be non-null too.
               if (isDisk && diskImportKeyMap != null) {
                  FileBackingInfo fileBackingInfo = diskImportKeyMap.get(key);
                  // The assertion only runs with -ea. Without it, a missing backing adds null to
                  // the list.
                  assert (fileBackingInfo != null);

                  // Lists grow in lease order. For example, an href served by two disk device URLs
                  // ends with two backings, ordered like those URLs.
                  List<FileBackingInfo> fileBackingInfos = diskHrefMap.get(transferItemKey);
                  if (fileBackingInfos == null) {
                     fileBackingInfos = new ArrayList<FileBackingInfo>();
                     diskHrefMap.put(transferItemKey, fileBackingInfos);
                  }
                  fileBackingInfos.add(fileBackingInfo);
               }
            }
         }
      }

      // check all nvram file item have DeviceUrl matched.
      checkNvramFileMatched(nvramItems);

      // Returns a new mutable list copied from the map values.
      return new ArrayList<TransferItem>(transferItems.values());
   }

   /**
    * Builds a single SOURCE_OVA item whose OVA targets are the files to write. Each distinct href
    * becomes one target that carries its own name, size, thumbprint and checksum algorithm, and
    * only the first device URL per href is kept. It returns null when there are no URLs or OVF
    * items, or when no target results, for example when every URL maps to a blank item or to an
    * ignored NVRAM key.
    */
   public TransferItem createTransferItemForImportOva(String ovaName, HttpNfcLease.DeviceUrl[] deviceUrls,
         Map<String, OvfTransferItem> ovfTransferItems, Map<String, ChecksumInfo> manifestMap) {
      // This early return skips the NVRAM check entirely, so a null result does not mean every
      // NVRAM item was matched.
      if (deviceUrls == null || deviceUrls.length == 0 || ovfTransferItems.size() == 0) {
         logger.warn("Creating empty transfer items");
         return null;
      }
      logger.debug("Creating transfer items for {0} device URLs", deviceUrls.length);

      TransferItem transferItem = new TransferItem();
      ItemType itemType = ItemType.SOURCE_OVA;
      transferItem.setType(itemType);
      // The item has OVA targets and no plain targets; getOvaTransferItemProgress and
      // getTargetTransferProgress assert that its plain target list is empty.
      transferItem.setOvaTransferOption(OvaTransferOption.PREDEFINED_CONTENT);
      transferItem.setName(ovaName);
      transferItem.setOvaTargets(new ArrayList<TransferEndpoint>());

      // Maps an href to the endpoint already created for it, so a second device URL for the same
      // file can be detected and dropped.
      Map<String, TransferEndpoint> ovaFileTargetMap = new HashMap<>();

      // Collect a map of nvram item and we will use to validate the DeviceUrl that matches the TransferItem.
      // For some case, in diskImportKeyMap and deviceUrls may not contain nvram files.so we need to ignore it,
      // and and also check if ovfTransferItems contains nvram items that no DeviceUrl matches it.
      Map<String, OvfTransferItem> nvramItems = ovfTransferItems.entrySet().stream()
            .filter(e -> FileType.NVRAM.equals(e.getValue().getType()))
            .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));

      for (HttpNfcLease.DeviceUrl deviceUrl : deviceUrls) {
         String importKey = deviceUrl.getImportKey();

         // remove item that had DeviceUrl that matched with it.
         nvramItems.remove(importKey);

         OvfTransferItem ovfTransferItem = ovfTransferItems.get(importKey);
         if (ovfTransferItem == null) {
            if (containsNvramFile(importKey)) {
               // ignore this DeviceUrl that is for nvram file, as it is not in the vm template.
               logger.debug("Ignore NVRAM device URL that does not exist in the OVF template for import key {0}",
                     importKey);
            } else {
               logger.error("Could not find OvfTransferItem for import key {0}", importKey);
               throw new VapiErrorBuilder(NotFound.class).append(MessageKeys.object_not_found, importKey).build();
            }
         } else if (ovfTransferItem.isBlank()) {
            // ignore this device URL that does not have corresponding information in the OVF
         } else {
            // Unlike the list-based import, the URL is parsed once per device URL, before any file
            // item is looked at.
            String urlString = deviceUrl.getUrl();
            URI uri;
            try {
               uri = new URI(urlString);
            } catch (URISyntaxException e) {
               logger.error(e, "Import lease device URL contained invalid URI: {0}", urlString);
               throw OvfUnexpectedErrorFactory.asVapiError(e);
            }
            // The POST/PUT choice for every file item of this URL follows the OVF item's type.
            boolean isDisk = FileType.DISK.equals(ovfTransferItem.getType());

            List<OvfFileItem> fileItems = ovfTransferItem.getFileItems();
            for (OvfFileItem fileItem : fileItems) {
               String transferItemKey = fileItem.getHref();

               // The lookup is per href, so two OVF items that list the same href share one
               // target, and that target uses the first URL seen.
               TransferEndpoint transferEndpoint = ovaFileTargetMap.get(transferItemKey);
               if (transferEndpoint == null) {
                  transferEndpoint = new TransferEndpoint();
                  transferEndpoint.setUri(uri);
                  transferEndpoint.setName(transferItemKey);
                  // Size, thumbprint and checksum algorithm sit on each target, not on the item,
                  // because one OVA item carries many files.
                  transferEndpoint.setSizeInBytes(fileItem.getSizeInBytes());
                  transferEndpoint.setSslCertificateThumbprint(deviceUrl.getSslThumbprint());
                  transferEndpoint.setUseHttpPost(isDisk); // Disks use POST, files use PUT

                  if (manifestMap != null && manifestMap.size() > 0 && manifestMap.containsKey(transferItemKey)) {
                     ChecksumInfo checksumInfo = manifestMap.get(transferItemKey);
                     transferEndpoint.setChecksumAlgorithm(checksumInfo.getChecksumAlgorithm().algorithm());
                  }

                  transferItem.getOvaTargets().add(transferEndpoint);
                  // Registers the href so later URLs for the same file reach the warning branch
                  // instead.
                  ovaFileTargetMap.put(transferItemKey, transferEndpoint);
               } else {
                  // Only the first device URL of a file is used
                  logger.warn("file {0} has more than one device URLs: {1}, {2}", transferItemKey,
                        transferEndpoint.getUri(), urlString);
               }
            }
         }
      }

      // check all nvram file item have DeviceUrl matched.
      checkNvramFileMatched(nvramItems);

      // the OVA has no target
      if (transferItem.getOvaTargets().size() == 0) {
         // Reached when every URL was blank or an ignored NVRAM key; callers get null rather than
         // an item with no targets.
         return null;
      }

      return transferItem;
   }

   /**
    * Builds one FILE item per message bundle href, each with a served endpoint as its target. A
    * repeated href collapses into one item: the later put replaces the value, and the
    * LinkedHashMap keeps the key's first position. An empty map gives an empty list.
    */
   public List<TransferItem> createTransferItemsForImport(Map<String, String> externalMsgBundleRefMap) {
      // NOTE: currently only one transfer item can target same ovf file.
      Map<String, TransferItem> transferItems = new LinkedHashMap<>();
      for (String href : externalMsgBundleRefMap.values()) {
         TransferItem transferItem = new TransferItem();
         transferItem.setName(href);
         transferItem.setType(ItemType.FILE);
         transferItem.setTargets(new ArrayList<TransferEndpoint>());
         transferItem.getTargets().add(createServedEndpoint());
         transferItems.put(href, transferItem);
      }
      return new ArrayList<TransferItem>(transferItems.values());
   }

   /**
    * Always returns one SOURCE_OVA item named "message-bundle.ova", with one text target per href
    * in map-value order. Repeated hrefs give repeated targets, and an empty map gives an item with
    * no OVA targets.
    */
   public List<TransferItem> createTransferItemsForImportOva(Map<String, String> externalMsgBundleRefMap) {
      List<TransferItem> transferItems = new ArrayList<>();
      TransferItem transferItem = new TransferItem();
      transferItem.setName("message-bundle.ova");
      transferItem.setType(ItemType.SOURCE_OVA);
      transferItem.setOvaTransferOption(OvaTransferOption.PREDEFINED_CONTENT);
      transferItem.setOvaTargets(new ArrayList<TransferEndpoint>());
      for (String href : externalMsgBundleRefMap.values()) {
         TransferEndpoint transferEndpoint = new TransferEndpoint();
         transferEndpoint.setName(href);
         transferEndpoint.setUri(TEXT_ENDPOINT_URI);
         transferItem.getOvaTargets().add(transferEndpoint);
      }

      transferItems.add(transferItem);
      return transferItems;
   }

   /**
    * Relies on createTransferItemsForExport returning a mutable ArrayList so the manifest item can
    * be appended; the manifest is always the last item.
    */
   public List<TransferItem> createTransferItemsForExportToDownloadTarget(
         List<OvfTransferItem> transferItems, Map<String, TransferEndpoint> targetMap,
         String ovfDescriptor,
         boolean excludeDisk,
         String vAppTreeName) {

      // Passing excludeDisk drops disk items here, but the manifest item is still added.
      List<TransferItem> result = createTransferItemsForExport(transferItems, targetMap, ovfDescriptor, excludeDisk);
      result.add(createManifestItem(vAppTreeName));
      return result;
   }

   /**
    * Produces a single TARGET_OVA item named after the entity, for example "vm1" gives "vm1.ova".
    * Each OVF item contributes the source endpoint of its first file item, in list order, and the
    * OVA is served over HTTP with SHA256. The returned list is immutable.
    */
   public List<TransferItem> createTransferItemsForOvaExport(List<OvfTransferItem> transferItems,
         String ovfDescriptor, String entityName) {
      TransferItem item = new TransferItem();
      item.setName(entityName + ".ova");
      item.setType(ItemType.TARGET_OVA);
      List<TransferEndpoint> ovaSrcEndpoints = new ArrayList<TransferEndpoint>();
      for (OvfTransferItem ovfItem : transferItems) {
         // Every OVF item must have at least one file item; an empty file list throws
         // IndexOutOfBoundsException.
         ovaSrcEndpoints.add(createSourceEndpoint(ovfItem.getFileItems().get(0), ovfDescriptor));
      }
      item.setOvaSources(ovaSrcEndpoints);
      item.setTargets(Collections.singletonList(createServedEndpoint()));
      item.setChecksumAlgorithm("SHA256");
      return Collections.singletonList(item);
   }

   /*
    * Creates export transfer items. Disk items are skipped when 'excludeDisk' is set.
    */
   public List<TransferItem> createTransferItemsForExport(List<OvfTransferItem> transferItems,
         Map<String, TransferEndpoint> targetMap, String ovfDescriptor, boolean excludeDisk) {
      // Items keep the input order and the OVF type maps as DISK to DISK, OVF to OVF and anything
      // else to FILE. Only the first file item of each OVF item is used, so it must exist.
      List<TransferItem> result = new ArrayList<>();
      for (OvfTransferItem transferItem : transferItems) {
         // Expect one file
         OvfFileItem fileItem = transferItem.getFileItems().get(0);
         // isDisk is computed before the skip so that excluded disks never get a source endpoint
         // built.
         boolean isDisk = FileType.DISK.equals(transferItem.getType());

         if (excludeDisk && isDisk) {
            continue;
         }

         TransferItem item = new TransferItem();
         item.setName(fileItem.getHref());
         item.setSource(createSourceEndpoint(fileItem, ovfDescriptor));
         if (FileType.DISK.equals(transferItem.getType())) {
            item.setType(ItemType.DISK);
         } else if (FileType.OVF.equals(transferItem.getType())) {
            item.setType(ItemType.OVF);
         } else {
            item.setType(ItemType.FILE);
         }

         TransferEndpoint targetEndpoint;
         // A null targetMap sends every item to a served endpoint. With a map, items are matched
         // by href, and an href that is not a key leaves the item with no targets rather than a
         // served one.
         if (targetMap == null) {
            targetEndpoint = createServedEndpoint();
         } else {
            targetEndpoint = targetMap.get(item.getName());
         }
         if (targetEndpoint != null) {
            item.setTargets(Collections.singletonList(targetEndpoint));
         }
         // Every export item asks for a SHA256 checksum, whatever its type.
         item.setChecksumAlgorithm("SHA256");

         result.add(item);
      }

      return result;
   }

   /**
    * Create a source endpoint.
    */
   private TransferEndpoint createSourceEndpoint(OvfFileItem fileItem, String ovfDescriptor) {
      // An href ending in ".ovf" always gets the descriptor text as inline content, even if the
      // file item has a URI. Other files use their URI and thumbprint. The method returns null
      // when the href is not ".ovf" and there is no URI.
      TransferEndpoint sourceEndpoint = null;
      // The source is always the ovf only when the href ends with ".ovf"
      if (fileItem.getHref().endsWith(".ovf")) {
         sourceEndpoint = createTextEndpoint();
         sourceEndpoint.setContent(ovfDescriptor);
      } else if (fileItem.getUri() != null) {
         sourceEndpoint = new TransferEndpoint();
         sourceEndpoint.setUri(fileItem.getUri());
         sourceEndpoint.setSslCertificateThumbprint(fileItem.getSslCertificateThumbprint());
      }
      return sourceEndpoint;
   }

   /**
    * Create the manifest item.
    * @param vAppTreeName optional, nullable.
    */
   private TransferItem createManifestItem(String vAppTreeName) {
      // Builds the manifest file name. For example, "myVApp" gives "myVApp.mf", while null or ""
      // gives "descriptor.mf".
      TransferItem item = new TransferItem();
      if (StringUtils.isNotEmpty(vAppTreeName)) {
         item.setName(vAppTreeName + ".mf");
      } else {
         item.setName("descriptor.mf");
      }
      item.setType(ItemType.MANIFEST);
      // The source is the "manifest:/" endpoint with no content, and the target is the served HTTP
      // endpoint.
      item.setSource(createManifestEndpoint());
      item.setTargets(Collections.singletonList(createServedEndpoint()));
      return item;
   }

   /**
    * Turns import item states into one OvfFileInfo each, in the same order. For an OVA source,
    * size and bytes are summed over the item's per-file target states. Otherwise they come from
    * the item's source, and with no source the size and bytes stay unset and sha256 stays empty.
    */
   public List<OvfFileInfo> getOvfFileInfoForImport(List<TransferItemState> transferState,
         Map<String, String> externalMsgBundleFileRefs, boolean isSourceOva) {
      List<OvfFileInfo> fileInfos = new ArrayList<>(transferState.size());
      for (TransferItemState itemState : transferState) {
         OvfFileInfo fileInfo = new OvfFileInfo();
         fileInfo.setName(itemState.getName());
         // Starts as empty; only the non-OVA branch with a source can replace it with the item
         // checksum.
         fileInfo.setSha256("");
         fileInfo.setFileUrl(itemState.getTransferUri());
         FileType fileType = asOvfFileType(itemState);
         // Message bundle names win over the type mapping for non-OVA imports. Short-circuiting
         // means externalMsgBundleFileRefs is read only when isSourceOva is false, and it must
         // then be non-null.
         if (!isSourceOva && externalMsgBundleFileRefs.containsValue(itemState.getName())) {
            fileType = FileType.MSG_BUNDLE;
         }
         fileInfo.setFileType(fileType);
         fileInfo.setOptionalUpload(false);

         if (isSourceOva) {
            // In case of source OVA, we create only one transfer item, and the item target is the OVA.
            // For this case, the file info is for OVA itself with all the file transfer information combined.
            long totalSize = 0;
            // The byte count keeps summing after the size becomes unknown.
            long totalBytesTransferred = 0;
            for (TransferEndpointState state : itemState.getTargetEndpointStates()) {
               totalBytesTransferred += state.getBytesTransferred();

               // Once any endpoint lacks a size, the total sticks at -1. For example, sizes 100,
               // null and 50 give -1, while sizes 100 and 50 give 150.
               if (state.getSizeInBytes() == null || totalSize == -1) {
                  totalSize = -1;
               } else {
                  totalSize += state.getSizeInBytes().longValue();
               }
            }

            fileInfo.setBytesTransferred(totalBytesTransferred);
            fileInfo.setSize(totalSize);
         } else {
            TransferEndpointState source = itemState.getSource();
            // Items without a source report no size and no transferred bytes.
            if (source != null) {
               Long sizeInBytes = source.getSizeInBytes();
               if (sizeInBytes != null) {
                  fileInfo.setSize(sizeInBytes);
               } else {
                  // -1 marks an unknown size, the same convention as the OVA branch.
                  fileInfo.setSize(-1L);
               }
               fileInfo.setBytesTransferred(source.getBytesTransferred());
               fileInfo.setSha256(itemState.getChecksum() != null ? itemState.getChecksum() : "");
            }
         }
         fileInfos.add(fileInfo);
      }
      return fileInfos;
   }

   /**
    * Builds export file info and moves the manifest item to the end of the list. If any
    * non-manifest item is not DONE, the manifest's URL is cleared, so callers see a manifest URL
    * only after every other item has finished. With more than one MANIFEST item, only the last one
    * is kept.
    */
   public List<OvfFileInfo> getOvfFileInfoForExport(List<TransferItemState> transferState) {
      List<OvfFileInfo> fileInfos = new ArrayList<>(transferState.size());
      boolean skipManifestFileUrl = false;
      OvfFileInfo manifestFileInfo = null;
      for (TransferItemState itemState : transferState) {
         OvfFileInfo fileInfo = new OvfFileInfo();
         fileInfo.setName(itemState.getName());
         fileInfo.setFileType(asOvfFileType(itemState));
         fileInfo.setSha256(itemState.getChecksum() != null ? itemState.getChecksum() : "");
         fileInfo.setFileUrl(itemState.getTransferUri());

         // For TARGET_OVA items, which have no source, the size is the sum over the source
         // endpoints; see getSourceSize.
         Long sizeInBytes = getSourceSize(itemState);
         if (sizeInBytes != null) {
            fileInfo.setSize(sizeInBytes);
         } else {
            fileInfo.setSize(-1L);
         }
         fileInfo.setBytesTransferred(getSourceBytesTransferred(itemState));

         boolean isManifest = ItemType.MANIFEST.equals(itemState.getType());
         // One unfinished non-manifest item is enough to hide the manifest URL; the manifest's own
         // status is not checked.
         if (!isManifest && !TransferStatus.DONE.equals(itemState.getStatus())) {
            skipManifestFileUrl = true;
         }

         if (isManifest) {
            // Holding the manifest back places it after every other entry, whatever position it
            // had in transferState.
            manifestFileInfo = fileInfo; // the mf URL should be last in the list for OVA case
         } else {
            fileInfos.add(fileInfo);
         }
      }
      if (manifestFileInfo != null) {
         if (skipManifestFileUrl) {
            // export is not finished fully,
            // so set the mf file url null if there are items whose state is not done.
            manifestFileInfo.setFileUrl(null);
         }
         fileInfos.add(manifestFileInfo);
      }

      return fileInfos;
   }

   /**
    * Returns the single source's size. For a sourceless item it returns the sum of the source
    * endpoint sizes, or null if any size is unknown or the sum is 0. For example, sizes 10 and 20
    * give 30, while no endpoints or sizes 0 and 0 give null, which the caller stores as -1.
    */
   private Long getSourceSize(TransferItemState itemState) {
      if (itemState.getSource() != null) {
         return itemState.getSource().getSizeInBytes();
      } else {
         // The source is null only when the transfer item is OVA
         assert (ItemType.TARGET_OVA.equals(itemState.getType())) : "Only transfer item of type TARGET_OVA "
               + "can have source unset.";
         long size = 0;
         for (TransferEndpointState state : itemState.getSourceEndpointStates()) {
            if (state.getSizeInBytes() == null) {
               return null;
            }
            size += state.getSizeInBytes();
         }
         return (size == 0) ? null : size;
      }
   }

   /**
    * Same selection as getSourceSize for transferred bytes; a sourceless item with no endpoints
    * gives 0.
    */
   private long getSourceBytesTransferred(TransferItemState itemState) {
      if (itemState.getSource() != null) {
         return itemState.getSource().getBytesTransferred();
      } else {
         // The source is null only when the transfer item is OVA
         assert (ItemType.TARGET_OVA.equals(itemState.getType())) : "Only transfer item of type TARGET_OVA "
               + "can have source unset.";
         long size = 0;
         for (TransferEndpointState state : itemState.getSourceEndpointStates()) {
            size += state.getBytesTransferred();
         }
         return size;
      }
   }

   /**
    * For a sourceless item, starts at DONE and keeps whichever endpoint status has the lower enum
    * value, so DONE survives only if no endpoint compares below it. No endpoints give DONE.
    */
   private TransferStatus getSourceStatus(TransferItemState itemState) {
      TransferStatus status = null;
      if (itemState.getSource() == null) {
         // The source is null only when the transfer item is OVA
         assert (ItemType.TARGET_OVA.equals(itemState.getType())) : "Only transfer item of type TARGET_OVA "
               + "can have source unset.";
         status = TransferStatus.DONE;
         for (TransferEndpointState source : itemState.getSourceEndpointStates()) {
            TransferStatus srcStatus = source.getStatus();
            if (srcStatus.getEnumValue().compareTo(status.getEnumValue()) < 0) {
               status = srcStatus;
            }
         }
      } else {
         status = itemState.getSource().getStatus();
      }
      return status;
   }

   /**
    * For a sourceless item, returns the error of the first endpoint in ERROR, or null when none is
    * in ERROR.
    */
   private TransferError getSourceError(TransferItemState itemState) {
      TransferError error = null;
      if (itemState.getSource() == null) {
         // The source is null only when the transfer item is OVA
         assert (ItemType.TARGET_OVA.equals(itemState.getType())) : "Only transfer item of type TARGET_OVA "
               + "can have source unset.";
         for (TransferEndpointState source : itemState.getSourceEndpointStates()) {
            if (source.getStatus() == TransferStatus.ERROR) {
               error = source.getError();
               break;
            }
         }
      } else {
         error = itemState.getSource().getError();
      }
      return error;
   }

   /**
    * Map the transfer item type to an OVF file type.
    */
   private FileType asOvfFileType(TransferItemState itemState) {
      // FILE items are split further by a case-insensitive name suffix, ".mf", ".cert" or
      // ".nvram", with CONTENT as the default; for example, "VM.MF" gives MANIFEST. Any other
      // type, null included, logs a warning and falls back to CONTENT.
      ItemType type = itemState.getType();
      if (ItemType.OVF.equals(type)) {
         return FileType.OVF;
      } else if (ItemType.DISK.equals(type)) {
         return FileType.DISK;
      } else if (ItemType.SOURCE_OVA.equals(type)) {
         return FileType.OVA;
      } else if (ItemType.TARGET_OVA.equals(type)) {
         return FileType.OVA;
      } else if (ItemType.FILE.equals(type)) {
         // We need to distinguish between types of generic files
         if (StringUtils.endsWithIgnoreCase(itemState.getName(), ".mf")) {
            return FileType.MANIFEST;
         } else if (StringUtils.endsWithIgnoreCase(itemState.getName(), ".cert")) {
            return FileType.CERT;
         } else if (StringUtils.endsWithIgnoreCase(itemState.getName(), ".nvram")) {
            return FileType.NVRAM;
         } else {
            return FileType.CONTENT;
         }
      } else if (ItemType.MANIFEST.equals(type)) {
         return FileType.MANIFEST;
      } else {
         FileType fallbackType = FileType.CONTENT;
         logger.warn("Unexpected type {0}, will use {1} ({2})", type, fallbackType, itemState);
         return fallbackType;
      }
   }

   /**
    * Returns true on the first item in ERROR, with one exception. A pulled item, one whose source
    * has a URI, named with ".mf" or ".cert" and failing with 404 or 403 is logged and skipped.
    * This suffix check is case-sensitive. An empty list gives false.
    */
   public boolean isTransferError(List<TransferItemState> transferState) {
      for (TransferItemState itemState : transferState) {
         if (TransferStatus.ERROR.equals(itemState.getStatus())) {
            // A missing manifest or certificate at a pull source is not treated as an error
            if (itemState.getSource() != null && itemState.getSource().getUri() != null
                  && (itemState.getName().endsWith(".mf") || itemState.getName().endsWith(".cert"))
                  && isNotFound(itemState.getSource())) {
               logger.debug("Ignoring transfer error {0} for pulling manifest or certificate in transfer item {1}",
                     itemState.getSource().getStatusCode(), itemState.getName());
            } else {
               return true;
            }
         }
      }
      return false;
   }

   private static boolean isNotFound(TransferEndpointState endpointState) {
      // Both 404 and 403 count as "not found" here, for the error check in isTransferError and the
      // content check in getFileContent.
      if (endpointState.getStatusCode() == 404L || endpointState.getStatusCode() == 403L) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Takes the first item in ERROR that yields a message. The message comes from the source side
    * when getSourceStatus reports ERROR, otherwise from the first target in ERROR. An item with
    * neither is passed over, and "" is returned when nothing is found.
    */
   public String getTransferErrorMessage(List<TransferItemState> transferStates) {
      for (TransferItemState itemState : transferStates) {
         if (TransferStatus.ERROR.equals(itemState.getStatus())) {
             if (TransferStatus.ERROR == getSourceStatus(itemState)) {
                 return getSourceError(itemState).getMessage();
             } else {
                 List<TransferEndpointState> targets = itemState.getTargets();
                 for (TransferEndpointState state: targets) {
                     if (TransferStatus.ERROR == state.getStatus()) {
                         return state.getError().getMessage();
                     }
                 }
             }
         }
      }
      return "";
   }

   /**
    * Log transfer error.
    */
   public void logTransferError(List<TransferItemState> transferState) {
      // Log transfer errors with more details
      Collection<TransferItemState> itemStatesWithError = new ArrayList<>();
      // Names are collected alongside the states so the summary line can list them.
      Collection<String> itemNamesWithError = new ArrayList<>();
      for (TransferItemState itemState : transferState) {
         if (TransferStatus.ERROR.equals(itemState.getStatus())) {
            itemStatesWithError.add(itemState);
            itemNamesWithError.add(itemState.getName());
         }
      }

      // One summary line at error level first; the full dump follows at info level.
      logger.error("Transfer state errors for {0} of {1} items ({2})", itemStatesWithError.size(), transferState.size(),
            itemNamesWithError);
      // Every item is dumped, successful ones included, so the error can be read against the whole
      // transfer.
      for (TransferItemState itemState : transferState) {
         logger.info("State for {0}: {1}", itemState.getName(), itemState);
      }
   }

   /**
    * Averages per-item progress from 0 to 100 and returns it negated while anything is unfinished.
    * For example, one item whose target is DONE (100) and one with 50 of 200 bytes (25) give
    * (100+25)/2 = 62, returned as -62. When nothing has progressed the result is 0 either way,
    * since -0 equals 0. An empty list gives 100.
    */
   public int getTargetTransferProgress(List<TransferItemState> transferStates) {
      // For empty transfer, behave as if it is complete
      if (transferStates.isEmpty()) {
         return 100;
      }
      int progress = 0;
      boolean allDone = true;
      for (TransferItemState itemState : transferStates) {
         ItemType itemType = itemState.getType();
         if (ItemType.SOURCE_OVA.equals(itemType)) {
            // if there is ovaTargets, the targetEndpointState will be ignored,
            // so they should both be empty.
            assert (itemState.getTargets().size() == 0);
            // OVA items take their progress from their per-file endpoint states, not from plain
            // targets.
            int ovaItemProgress = getOvaTransferItemProgress(itemState);
            int targetEndpointSize = itemState.getTargetEndpointStates().size();
            // An OVA item with no endpoint states adds nothing but still counts in the divisor,
            // which pulls the average down.
            if (targetEndpointSize == 0) {
               allDone = false;
            } else {
               progress += ovaItemProgress;
               // 100% of bytes is not enough; the item's own status must also be DONE before it
               // counts as finished.
               if (ovaItemProgress < 100 || !TransferStatus.DONE.equals(itemState.getStatus())) {
                  allDone = false;
               }
            }
            continue;
         }

         // Transfer item can have more that one target.
         // return the average progress for all target endpoints
         List<TransferEndpointState> targets = itemState.getTargets();
         if (targets != null && !targets.isEmpty()) {
            // Compute progress for this item as the average of all target percentages
            int itemProgress = 0;
            for (TransferEndpointState target : targets) {
               if (TransferStatus.DONE.equals(target.getStatus())) {
                  itemProgress += 100;
               } else {
                  // The percentage uses the item's size against this target's bytes, so targets of
                  // one item share a denominator.
                  itemProgress += getTransferProgress(itemState.getSizeInBytes(), target.getBytesTransferred());
                  allDone = false;
               }
            }
            // Integer division truncates; for example, targets at 100 and 33 give 66.
            progress += itemProgress / targets.size();
         } else if (ItemType.DISK.equals(itemType)) {
            // Normally every transfer item has at least one target,
            // but this is unexpected for disk item.
            com.vmware.vapi.std.errors.Error error = VapiErrorBuilder
                  .build(InternalServerError.class,
                        MessageKeys.unexpected_error_no_target_endpoint_for_disk_item,
                        itemState.getName());
            // The item state is logged with the error before it is thrown, so the failing disk can
            // be identified from the log.
            logger.error(error, "Disk item state: {0}", itemState);
            throw error;
         } else {
            // A non-disk item with no targets counts as complete and leaves allDone unchanged.
            progress += 100;
         }
      }
      // Divides by the count of every item, OVA items without endpoints included.
      progress /= transferStates.size();
      return (allDone) ? progress : -(progress);
   }

   /**
    * Get progress for OVA type transfer item.
    */
   protected int getOvaTransferItemProgress(TransferItemState itemState) {
      // Averages the per-file endpoint percentages, counting DONE endpoints as 100 whatever their
      // byte count; no endpoints give 0. The assertion holds because OVA items carry their files
      // as endpoint states, not targets.
      assert (CollectionUtils.isEmpty(itemState.getTargets()));
      List<TransferEndpointState> endpointStates = itemState.getTargetEndpointStates();
      if (endpointStates.size() == 0) {
         return 0;
      }

      // Compute progress for this item as the average of all target percentages
      int itemProgress = 0;
      for (TransferEndpointState state : endpointStates) {
         if (TransferStatus.DONE.equals(state.getStatus())) {
            itemProgress += 100;
         } else {
            itemProgress += getTransferProgress(state.getSizeInBytes(), state.getBytesTransferred());
         }
      }
      // Integer division truncates; for example, endpoints at 100, 50 and 0 give 50.
      int progress = itemProgress / endpointStates.size();
      return progress;
   }

   /**
    * Checks only the item-level status; an item with some endpoints waiting is not queuing unless
    * the item itself is WAITING.
    */
   public boolean isQueuing(List<TransferItemState> transferStates) {
      for (TransferItemState itemState : transferStates) {
         if (TransferStatus.WAITING.equals(itemState.getStatus())) {
            return true;
         }
      }

      return false;
   }

   /**
    * The percentage is truncated and clamped. For example, 100 of 300 bytes gives 33, and 400 of
    * 300 gives 133, clamped to 100. A null or zero size gives 0, which also avoids division by
    * zero.
    */
   public static int getTransferProgress(Long size, long bytesTransferred) {
      // Null or zero size is treated as no progress
      int progress = 0;
      if (size != null && size != 0) {
         progress = (int) ((bytesTransferred / (float) size) * 100);
      }
      // Force between 0 - 100
      return Math.min(Math.max(progress, 0), 100);
   }

   /**
    * Is there progress between current TransferItemState and the new TransferItemState in the last poll?
    * A TransferItemState missing from the current states is treated as progress.
    */
   public boolean hasProgress(List<TransferItemState> transferStates, List<TransferItemState> newTransferStates) {
      // More new items than current ones counts as progress straight away. Fewer new items alone
      // does not.
      if (transferStates.size() < newTransferStates.size()) {
         return true;
      }
      // Each new item is found by name with a linear scan. A name not present before counts as
      // progress.
      for (TransferItemState newItemState : newTransferStates) {
         TransferItemState itemState = getItemState(transferStates, newItemState.getName());
         if (itemState == null) {
            return true;
         }

         // A change in source status, or more source bytes, is enough.
         if (hasProgress(itemState.getSource(), newItemState.getSource())) {
            return true;
         }

         // Targets are matched by URI, so a target URI not seen before counts as progress.
         if (newItemState.getTargets() != null) {
            for (TransferEndpointState newTargetState : newItemState.getTargets()) {
               TransferEndpointState targetState = getEndpointState(itemState.getTargets(), newTargetState.getUri());
               if (targetState == null) {
                  return true;
               }

               if (hasProgress(targetState, newTargetState)) {
                  return true;
               }

               // new disk transfer started not update its value.
               if (ItemType.DISK == newItemState.getType()
                     && newTargetState != null
                     && TransferStatus.DONE == newItemState.getSource().getStatus()
                     && TransferStatus.TRANSFERRING == newTargetState.getStatus()
                     && "ds".equalsIgnoreCase(newTargetState.getUri().getScheme())) {
                  // A disk target on a "ds" URI that is still TRANSFERRING after its source is
                  // DONE counts as progress even with unchanged bytes, so that phase is never
                  // judged stalled. Such DISK items must have a source here.
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * A null old state is progress only if a new state exists. Otherwise a status change or a null
    * old status is progress, and so is a rise in bytes; equal or fewer bytes with the same status
    * is not. The assertion expects the new state to exist whenever the old one does.
    */
   private boolean hasProgress(TransferEndpointState state, TransferEndpointState newState) {
      if (state == null) {
         if (newState != null) {
            return true;
         }
      } else {
         assert (newState != null);
         if (state.getStatus() == null || !state.getStatus().equals(newState.getStatus())) {
            return true;
         }
         if (state.getBytesTransferred() < newState.getBytesTransferred()) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns the first item with an exact, case-sensitive name match, or null.
    */
   private TransferItemState getItemState(List<TransferItemState> transferState, String name) {
      for (TransferItemState itemState : transferState) {
         // href name is used as a key
         if (name.equals(itemState.getName())) {
            return itemState;
         }
      }

      return null;
   }

   /**
    * A null list gives null, the same as no match. Matching uses URI equality.
    */
   private TransferEndpointState getEndpointState(List<TransferEndpointState> states, URI uri) {
      if (states == null) {
         return null;
      }

      for (TransferEndpointState state : states) {
         if (uri.equals(state.getUri())) {
            return state;
         }
      }

      return null;
   }

   /**
    * Returns a new endpoint on each call, so callers can modify it without affecting other items.
    */
   public TransferEndpoint createServedEndpoint() {
      TransferEndpoint result = new TransferEndpoint();
      result.setUri(HTTP_SERVED_ENDPOINT_URI);
      return result;
   }

   /**
    * Used for inline content: the OVF descriptor source, the message bundle OVA targets and the
    * targets of optional manifest or certificate files.
    */
   public TransferEndpoint createTextEndpoint() {
      TransferEndpoint result = new TransferEndpoint();
      result.setUri(TEXT_ENDPOINT_URI);
      return result;
   }

   /**
    * Used only by createManifestItem as the source of the manifest item.
    */
   private TransferEndpoint createManifestEndpoint() {
      TransferEndpoint endpoint = new TransferEndpoint();
      endpoint.setUri(MANIFEST_ENDPOINT_URI);
      return endpoint;
   }

   /**
    * Maps the provisioning type to a disk format: thick becomes lazy-zeroed thick. Any other
    * value, null included, throws RuntimeException.
    */
   public DiskFormat getDiskFormatFromDiskType(DiskProvisioningType diskType) {
      if (DiskProvisioningType.thick == diskType) {
         return DiskFormat.LAZY_ZEROED_THICK;
      } else if (DiskProvisioningType.eagerZeroedThick == diskType) {
         return DiskFormat.EAGER_ZEROED_THICK;
      } else if (DiskProvisioningType.thin == diskType) {
         return DiskFormat.THIN;
      } else {
         throw new RuntimeException("Invalid disk type" + diskType);
      }

   }

   /**
    * Reports the value cached by init; it is false if init has not run.
    */
   public boolean useCopyOptimization() {
      return useCopyOptimization;
   }

   // Check if push manifest is required
   public boolean shouldPushManifest(PushSourceOvfOption ovfOption) {
      // Returns true only for MANIFEST or MANIFEST_CERTIFICATE; null gives false.
      if (ovfOption == null ||
            !(PushSourceOvfOption.MANIFEST.equals(ovfOption)
                  || PushSourceOvfOption.MANIFEST_CERTIFICATE.equals(ovfOption))) {
         return false;
      }
      return true;
   }

   // Check if push certificate is required
   public boolean shouldPushCertificate(PushSourceOvfOption ovfOption) {
      // Returns true only for MANIFEST_CERTIFICATE, so a plain MANIFEST option pushes the manifest
      // but not the certificate.
      if (ovfOption == null ||
            !(PushSourceOvfOption.MANIFEST_CERTIFICATE.equals(ovfOption))) {
         return false;
      }
      return true;
   }

   // Get URI path specified file name
   // Return null if there is no filename or if URI is null
   public String getFileNameFromUri(URI sourceUri) {
      if (sourceUri == null) {
         return null;
      }
      String path = sourceUri.getPath();
      // Takes the last path segment. For example, path "/a/vm.ovf" gives "vm.ovf".
      int index = path.lastIndexOf('/');
      // If there is no filename
      if (index == -1) {
         // A path with no "/" at all gives null, even if it names a file.
         return null;
      }

      // A path ending in "/", such as "/a/", has an empty last segment, so null is returned.
      if (path.length() > (index + 1)) {
         return path.substring(index + 1);
      } else {
         return null;
      }
   }

   // Build manifest transfer Item by push.
   public TransferItem createManifestTransferItemByPush() {

      // Equivalent to createOvfOptionalTransferItemByPush(true).
      return createOvfOptionalTransferItemByPush(true);
   }

   /**
    * A push item has no source, only a text target for the uploaded content. Its name is always
    * "descriptor.mf" or "descriptor.cert", whatever the OVF file is called.
    */
   private TransferItem createOvfOptionalTransferItemByPush(boolean isManifest) {

      TransferItem transferItem = new TransferItem();
      if (isManifest) {
         transferItem.setName("descriptor.mf");
      } else {
         transferItem.setName("descriptor.cert");
      }
      transferItem.setType(ItemType.FILE);
      transferItem.setTargets(Collections.singletonList(createTextEndpoint()));
      return transferItem;
   }

   // Build manifest transfer Item by pull.
   // The sourceOvfUri must point to an .ovf file.
   public TransferItem createManifestTransferItemByPull(URI sourceOvfUri, String sourceSslThumbprint) {

      // Same as createOvfOptionalTransferItemByPull with isManifest set to true.
      return createOvfOptionalTransferItemByPull(sourceOvfUri, true, sourceSslThumbprint);
   }

   /**
    * Derives the optional file's name from the OVF name and fetches it from the OVF's directory
    * into a text target. For example, "/dir/vm.ovf" gives "vm.mf" read from "/dir/vm.mf". A source
    * with no file name, or one not ending in ".ovf", throws InvalidArgument.
    */
   public TransferItem createOvfOptionalTransferItemByPull(URI sourceOvfUri, boolean isManifest,
         String sourceSslThumbprint) {

      String fileNameWithExtension = getOvfFileNameFromUri(sourceOvfUri);
      // The ".ovf" index always exists because getOvfFileNameFromUri checked the suffix. Only the
      // final ".ovf" is removed, so "a.ovf.ovf" gives "a.ovf".
      String fileName = fileNameWithExtension.substring(0, fileNameWithExtension.lastIndexOf(".ovf"));

      // The certificate name is the default and is replaced when the manifest is wanted.
      String optionalFileName = fileName + ".cert";
      if (isManifest) {
         optionalFileName = fileName + ".mf";
      }
      TransferItem optionalItem = new TransferItem();
      optionalItem.setName(optionalFileName);
      optionalItem.setType(ItemType.FILE);
      optionalItem.setTargets(Collections.singletonList(createTextEndpoint()));

      TransferEndpoint optionalFileSource = new TransferEndpoint();
      URI sourceUri;
      try {
         // A path-only relative URI resolved against the OVF URI replaces its last path segment.
         // The multi-argument constructor quotes characters that are illegal in a path, so a space
         // becomes %20.
         sourceUri = sourceOvfUri.resolve(new URI(null, null, optionalFileName, null));
      } catch (URISyntaxException e) {
         logger.error(e, "Could not build URI for file {0}", optionalFileName);
         throw OvfUnexpectedErrorFactory.asVapiError(e);
      }
      optionalFileSource.setUri(sourceUri);
      // The pull reuses the OVF source's thumbprint, since the file comes from the same host.
      optionalFileSource.setSslCertificateThumbprint(sourceSslThumbprint);
      optionalItem.setSource(optionalFileSource);
      return optionalItem;
   }

   // Build certificate transfer Item by push.
   public TransferItem createCertificateTransferItemByPush() {

      // Equivalent to createOvfOptionalTransferItemByPush(false).
      return createOvfOptionalTransferItemByPush(false);
   }

   // Build certificate transfer Item by pull
   // @param sourceOvfUri cannot be null
   public TransferItem createCertificateTransferItemByPull(URI sourceOvfUri, String sourceSslThumbprint) {

      // Same as createOvfOptionalTransferItemByPull with isManifest set to false.
      return createOvfOptionalTransferItemByPull(sourceOvfUri, false, sourceSslThumbprint);
   }

   // Get ovfFile name specified into URI path
   //
   // Throws InvalidArgument if the URI path has no file name or the file is not an .ovf file.
   protected String getOvfFileNameFromUri(URI sourceOvfUri) {
      // A missing file name and a wrong extension both give the same InvalidArgument message key.
      String fileNameWithExtension = getFileNameFromUri(sourceOvfUri);
      // Verify fileName
      if (fileNameWithExtension == null) {
         throw new VapiErrorBuilder(InvalidArgument.class)
               .append(MessageKeys.invalid_pull_source)
               .build();
      }
      // source file url path must be .ovf.
      if (!fileNameWithExtension.endsWith(".ovf")) {
         // The suffix check is case-sensitive, so "VM.OVF" is rejected.
         throw new VapiErrorBuilder(InvalidArgument.class)
               .append(MessageKeys.invalid_pull_source)
               .build();
      }
      return fileNameWithExtension;
   }

   /**
    * Transfer util class to contain file content and status info.
    */
   public static class FileContentState {
      /**
       * Null when no matching file was found or the OVA gave no file name.
       */
      private String fileName;

      /**
       * Null when the content is not available yet, or will never be available.
       */
      private String content;

      /**
       * True means the caller can stop waiting, even when content is null.
       */
      private boolean isDone;

      public FileContentState(String fileName, String content, boolean isDone) {
         this.fileName = fileName;
         this.content = content;
         this.isDone = isDone;
      }

      public String getFileName() {
         return fileName;
      }

      public String getContent() {
         return content;
      }

      public boolean isDone() {
         return isDone;
      }
   }

   /**
    * Get the content of a certain type file from TransferItemState.
    */
   public FileContentState getFileContent(List<TransferItemState> transferStates, String fileExtension,
         boolean isFromOva) {
      // Returns the content of the first file with the given extension. The first SOURCE_OVA item
      // seen, in OVA mode, or the first matching FILE item decides the result alone. When nothing
      // matches, it returns done with null name and content.
      for (TransferItemState itemState : transferStates) {
         ItemType type = itemState.getType();
         // In OVA mode the first SOURCE_OVA item ends the search whatever it holds, so any later
         // items are never looked at.
         if (isFromOva && ItemType.SOURCE_OVA.equals(type)) {
            boolean isAllDone = true;
            List<TransferEndpointState> targetEndpointStates = itemState.getTargetEndpointStates();
            for (TransferEndpointState state : targetEndpointStates) {
               String fileName = state.getName();
               // The OVA extension match is case-insensitive, unlike the case-sensitive endsWith
               // used for plain items.
               if (StringUtils.endsWithIgnoreCase(fileName, fileExtension)
                     && TransferStatus.DONE.equals(state.getStatus())) {
                  return new FileContentState(fileName, state.getContent(), true);
               }

               // ERROR counts as finished, so a failed file does not keep the caller waiting.
               if (!TransferStatus.DONE.equals(state.getStatus())
                     && !TransferStatus.ERROR.equals(state.getStatus())) {
                  isAllDone = false;
               }
            }

            // Done with no content needs every endpoint to be DONE or ERROR and the item itself to
            // be DONE.
            if (isAllDone && TransferStatus.DONE.equals(itemState.getStatus())) {
               logger.debug("File content of OVA ({0}) is not available and all transfers are done.",
                     itemState.getName());
               return new FileContentState(null, null, true);
            }

            logger.debug("File content from OVA ({0}) is not ready yet.", itemState.getName());
            // Anything else means some endpoint or the item is still running, so the caller should
            // poll again.
            return new FileContentState(null, null, false);
         }

         // Only FILE items are considered, so OVF or DISK items with a matching name are skipped.
         if (itemState.getName().endsWith(fileExtension) && ItemType.FILE.equals(type)) {
            // Only the first target is used.
            if (itemState.getTargets().isEmpty()) {
               logger.warn("No target for transfer item {0}", itemState.getName());
               // No target means the content can never arrive, yet the result still reads as not
               // done.
               return new FileContentState(itemState.getName(), null, false);
            }

            // The first target's status decides whether the content is ready; any other targets
            // are not checked.
            TransferEndpointState ovfTargetState = itemState.getTargets().get(0);
            if (!TransferStatus.DONE.equals(ovfTargetState.getStatus())) {
               logger.debug("File {0} is not available yet in the transfer item", itemState.getName());

               // A pulled source that failed with 404 or 403 is reported as done with no content,
               // matching the error exception in isTransferError.
               if (itemState.getSource() != null && TransferStatus.ERROR.equals(itemState.getSource().getStatus())
                     && isNotFound(itemState.getSource())) {
                  logger.debug("The source is not available for file {0}", itemState.getName());
                  return new FileContentState(itemState.getName(), null, true);
               }

               return new FileContentState(itemState.getName(), null, false);
            }

            // A DONE target with null content is still returned as done; callers must handle null
            // content.
            if (ovfTargetState.getContent() == null) {
               logger.warn("File content is available but empty for transfer item {0}",
                     itemState.getName());
            }

            logger.debug("File content is available for transfer item {0}", itemState.getName());
            return new FileContentState(itemState.getName(), ovfTargetState.getContent(), true);
         }
      }

      // No matching item is treated as final: done, with null name and content.
      logger.warn("No file with extension {0} found in transfer items", fileExtension);
      return new FileContentState(null, null, true);
   }

   /**
    * Returns the last key ending in ".ovf" in the map's iteration order, or null if there is none.
    * The match is case-sensitive.
    */
   public String getOvfDescriptorFileName(Map<String, ChecksumInfo> manifestMap) {
      String ovfFileName = null;
      for (String fileName : manifestMap.keySet()) {
         if (fileName.endsWith(".ovf")) {
            ovfFileName = fileName;
         }
      }
      return ovfFileName;
   }

   /**
    * Validate whether the checksum of actual content is as expected from the manifest file.
    *
    * @param manifestMap - checksum info list from Manifest file
    * @param fileName    - file to be checked. Checksum of the file is:
    *                    1. available from manifest map
    *                    2. not available from manifest map
    * @param actualContent - the content used to calculate actual checksum
    * @return false if checksum is available but invalid, otherwise true
    */
   public boolean isChecksumValid(Map<String, ChecksumInfo> manifestMap, String fileName, byte[] actualContent) {
      // Make sure the actualContent is not empty before any work.
      boolean isMatch = true;
      // Null or empty content skips the check and returns true. A file missing from the manifest
      // also returns true, with a warning. Only an actual mismatch returns false.
      if (!ArrayUtils.isEmpty(actualContent)) {
         ChecksumInfo manifestOvfChecksum = manifestMap.get(fileName);
         if (manifestOvfChecksum == null) {
            logger.warn("The checksum for file {0} is not available from the manifest.", fileName);
         } else {
            // Uses the algorithm the manifest declares for this file. The strings compare exactly,
            // so letter case must match too.
            String actualOvfChecksum =
                  OvfChecksumGenerator.generateChecksum(actualContent, manifestOvfChecksum.getChecksumAlgorithm());
            isMatch = actualOvfChecksum.equals(manifestOvfChecksum.getChecksum());

            if (!isMatch) {
               logger.error("The checksum for OVF descriptor ({0}) doesn't match the checksum from manifest ({1})",
                     actualOvfChecksum, manifestOvfChecksum.getChecksum());
            }
         }
      }

      return isMatch;
   }

   /**
    * In OVA mode, checks the targets of the item named "disk-content.ova" against the manifest,
    * skipping ".ovf" names. Otherwise, checks every item with a checksum algorithm that the
    * manifest lists, except ".ovf", ".mf", ".cert" and ".msg" names. A null actual checksum counts
    * as a mismatch. The assertions on algorithm agreement run only with -ea.
    */
   public List<String> findDiskChecksumMismatchFileNames(List<TransferItemState> transferStates,
                                                         Map<String, ChecksumInfo> manifestMap,
                                                         boolean isOvaItem) {
      List<String> mismatchFileNameList = new ArrayList<>();
      if (isOvaItem) {
         TransferItemState itemState = null;
         for (TransferItemState transferItemState : transferStates) {
            // Only this exact item name is searched; a different OVA item name means no
            // validation.
            if ("disk-content.ova".equals(transferItemState.getName())) {
               itemState = transferItemState;
               break;
            }
         }

         // if no OVA item is found, ignore the checksum validation
         if (itemState == null) {
            logger.debug("No disk transfer item is found for the OVA deployment.");
            // Returns the empty list, which reads as "no mismatch".
            return mismatchFileNameList;
         } else {
            for (TransferEndpointState targetState : itemState.getTargetEndpointStates()) {
               String fileName = targetState.getName();
               String checksumAlgorithm = targetState.getChecksumAlgorithm();
               String actualChecksum = targetState.getChecksum();

               // ingore the source OVF descriptor
               if (manifestMap.containsKey(fileName) && !fileName.endsWith(".ovf")) {
                  // The algorithm check is an assertion only; without -ea, differing algorithms
                  // still compare checksum strings.
                  OvfChecksumAlgorithm manifestChecksumAlgorithm = manifestMap.get(fileName).getChecksumAlgorithm();
                  assert manifestChecksumAlgorithm.equals(OvfChecksumAlgorithm.fromAlgorithmName(checksumAlgorithm));
                  // Manifest value first, so a null actual checksum gives false from equals and is
                  // added as a mismatch.
                  if (!manifestMap.get(fileName).getChecksum().equals(actualChecksum)) {
                     mismatchFileNameList.add(fileName);
                  }
               }
            }
         }
      } else {
         // not an OVA deployment, iterate the items and find the disk
         for (TransferItemState itemState : transferStates) {
            // Each item is checked by its own name, checksum and algorithm, without an OVA item
            // lookup.
            String fileName = itemState.getName();
            String checksumAlgorithm = itemState.getChecksumAlgorithm();
            String actualChecksum = itemState.getChecksum();

            // Items without a checksum algorithm, such as ones the manifest did not list at
            // import, are skipped.
            if (!StringUtils.endsWithIgnoreCase(fileName, ".ovf") &&
                    !StringUtils.endsWithIgnoreCase(fileName, ".mf") &&
                    !StringUtils.endsWithIgnoreCase(fileName, ".cert") &&
                    !StringUtils.endsWithIgnoreCase(fileName, ".msg") &&
                    checksumAlgorithm != null && manifestMap.containsKey(fileName)) {
               OvfChecksumAlgorithm manifestChecksumAlgorithm = manifestMap.get(fileName).getChecksumAlgorithm();
               assert manifestChecksumAlgorithm.equals(OvfChecksumAlgorithm.fromAlgorithmName(checksumAlgorithm));
               if (!manifestMap.get(fileName).getChecksum().equals(actualChecksum)) {
                  mismatchFileNameList.add(fileName);
               }
            }
         }
      }
      return mismatchFileNameList;
   }

   /**
    * Maps each message bundle reference key to its file's content bytes, taken from SOURCE_OVA
    * target states. A null argument gives an empty map. String.getBytes() encodes with the
    * platform default charset.
    */
   public Map<String, byte[]> getMessageBundleContentFromOva(List<TransferItemState> transferStates,
                                                             Map<String, String> externalMsgBundleFileRefs) {
      Map<String, byte[]> externalStringsMap = new HashMap<>();
      if (transferStates == null || externalMsgBundleFileRefs == null) {
         return externalStringsMap;
      }

      Collection<String> msgReferences = externalMsgBundleFileRefs.values();

      // inverse of externalMsgBundleFileRefs: key -> file href, value -> reference key
      Map<String, String> msgBundleFileRefMap = new HashMap<>();
      // Inverts href to key. If two keys share an href, the last key in iteration order wins.
      for (String key : externalMsgBundleFileRefs.keySet()) {
         msgBundleFileRefMap.put(externalMsgBundleFileRefs.get(key), key);
      }

      for (TransferItemState itemState : transferStates) {
         ItemType type = itemState.getType();
         if (ItemType.SOURCE_OVA.equals(type)) {
            List<TransferEndpointState> fileEndpointStates = itemState.getTargetEndpointStates();
            for (TransferEndpointState state : fileEndpointStates) {
               String fileName = state.getName();
               boolean fileReferenced = msgReferences.contains(fileName);
               // The first referenced file that is not DONE stops the scan of that item's
               // remaining targets, so only bundles listed before it are returned.
               if (fileReferenced && !TransferStatus.DONE.equals(state.getStatus())) {
                  break;
               }

               if (fileReferenced) {
                  // The DONE check above ensures content is read only from finished targets.
                  externalStringsMap.put(msgBundleFileRefMap.get(fileName), state.getContent().getBytes());
               }
            }
         }
      }
      return externalStringsMap;
   }

   /**
    * Push with an OVA source gives true, other push imports follow pushFile, pull gives true, and
    * neither gives false. isPush is checked before isPull.
    */
   public boolean shouldGetFile(boolean isPush, boolean pushFile, boolean isPull, boolean isSourceOva) {
      // pushFile to be used in PUSH disk import
      if (isPush) {
         if (isSourceOva) {
            return true;
         }

         return pushFile;
      } else if (isPull) {
         return true;
      }
      return false;
   }

   /**
    * Class to represent the summary info for the progress of a transfer execution.
    */
   public static class TransferProgressSummary {
      /**
       * Both fields are final and set once in the constructor, so a summary never changes after
       * creation.
       */
      private final boolean allDone;
      private final int progress;

      public TransferProgressSummary(boolean allDone, int progress) {
         this.allDone = allDone;
         this.progress = progress;
      }

      public int getProgress() {
         return progress;
      }

      public boolean isAllDone() {
         return allDone;
      }
   }

   private boolean containsNvramFile(String importKey) {
      // Case-sensitive suffix test on the lease import key.
      return importKey.endsWith(NVRAM_DEVICE_KEY_SUFFIX);
   }

   /**
    * Runs after all device URLs are processed, so one InternalServerError lists the hrefs of every
    * unmatched NVRAM file item. An empty map does nothing.
    */
   private void checkNvramFileMatched(Map<String, OvfTransferItem> nvramItems) {
      if (nvramItems.size() > 0) {
         List<String> itemFileList = nvramItems.values().stream()
               .flatMap(i -> i.getFileItems().stream())
               .map(m -> m.getHref())
               .collect(Collectors.toList());
         logger.error("Could not find DeviceUrl for TransferItem with href {0}.", itemFileList);
         throw new VapiErrorBuilder(InternalServerError.class)
               .append(MessageKeys.nvram_deviceurl_not_available, itemFileList.toArray())
               .build();
      }
   }
}
