/*
 * Estimates the download, flat deployment and sparse deployment sizes of an OVF package and
 * returns them as SizeParams inside an OvfParamsResult. queryOvfSync indexes the disk section's
 * disks and the envelope's referenced files by id. It collects the disk and file ids named by host
 * resources in the first vmx-type hardware section of each virtual system. It then sums disk
 * capacities, populated sizes and file sizes; the file sizes cover the referenced disks, their
 * parent chains and directly referenced files. A -1 value anywhere makes its total UNKNOWN, except
 * that a partly known sparse size is still reported when dynamic disks exist.
 */
package com.vmware.ovfs.handler;

import com.google.common.primitives.Longs;
import com.vmware.ovf.Constants;
import com.vmware.ovf.handler.ovf11.DiskSectionElement;
import com.vmware.ovf.handler.ovf11.DiskSectionElement.DiskElement;
import com.vmware.ovf.handler.ovf11.VirtualHardwareSectionElement;
import com.vmware.ovf.handler.ovf11.VirtualHardwareSectionElement.SystemElement;
import com.vmware.ovf.handler.rasd.ItemElement;
import com.vmware.ovf.ost.Element;
import com.vmware.ovf.ost.EnvelopeElement.References;
import com.vmware.ovf.ost.EnvelopeElement.References.FileElement;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.ost.VirtualSystemElement;
import com.vmware.ovfs.OvfCommons;
import com.vmware.ovfs.OvfParamsContext;
import com.vmware.ovfs.OvfParamsResult;
import com.vmware.vcenter.ovf.Property;
import com.vmware.vcenter.ovf.SizeParams;
import com.vmware.vdcs.util.CustomizationUtils;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SizeHandler extends ConfigHandler {

   private static final Logger logger =
      LoggerHelper.getLogger(SizeHandler.class);

   /**
    * Sentinel written into SizeParams for any total that cannot be determined; -1 is also the
    * value the code compares disk and file sizes against to detect unknown input.
    */
   static final Long UNKNOWN = -1L;

   /**
    * gatherUsage strips one of these prefixes from a host resource, and the remaining suffix is
    * the disk or file id, e.g. "ovf:/disk/vmdisk1" gives "vmdisk1".
    */
   private static final String DISK_PREFIX = "ovf:/disk/";
   private static final String DISK_PREFIX_LEGACY = "/disk/";
   private static final String FILE_PREFIX = "ovf:/file/";
   private static final String FILE_PREFIX_LEGACY = "/file/";

   // We assume 50% gzip compression
   private static final int GZIP_COMPRESSION_RATIO = 2;

   /**
    * Returns an empty map when the envelope has no disk section; if two disks share an id, the
    * later one replaces the earlier in the map.
    */
   private Map<String, DiskSectionElement.DiskElement> getDisks(
      OvfParamsContext ctx) {
      DiskSectionElement diskSection =
         getSection(ctx, DiskSectionElement.class);

      if (diskSection == null) {
         return Collections.emptyMap();
      }

      Collection<? extends DiskSectionElement.DiskElement> disks =
         diskSection.getDisks();
      Map<String, DiskSectionElement.DiskElement> result =
         new HashMap<String, DiskSectionElement.DiskElement>(disks.size());
      for (DiskSectionElement.DiskElement disk : disks) {
         String diskId = disk.getDiskId();

         result.put(diskId, disk);
      }

      return result;
   }

   /**
    * Indexes the References files by id; as with getDisks, a duplicate id keeps only the last file
    * seen.
    */
   private Map<String, References.FileElement> getFiles(OvfParamsContext ctx) {
      References references = ctx.getEnvelope().getReferences();
      Collection<References.FileElement> files = references.getFiles();
      Map<String, References.FileElement> result =
         new HashMap<String, References.FileElement>(files.size());
      for (References.FileElement file : files) {
         String fileId = file.getId();
         result.put(fileId, file);
      }
      return result;
   }

   /**
    * Ignore section, if it's a no vmware section
    * <p>
    * example:
    * 
    * <pre>
    * {@code
    * <vssd:VirtualSystemType ovf:format="text">hyperv-8.0/2012</vssd:VirtualSystemType>
    * <vssd:VirtualSystemType>hcp0</vssd:VirtualSystemType>
    * }
    * </pre>
    * 
    * @param hwElement the virtual hardware section to check
    * @return boolean
    */
   private static boolean isSupported(VirtualHardwareSectionElement hwElement) {
      // A hardware section with no System element, or no VirtualSystemType, is accepted rather
      // than skipped.
      SystemElement system = hwElement.getSystem();
      if (system == null) {
         return true;
      }

      Element type = system.getVirtualSystemType();
      if (type == null) {
         return true;
      }

      // trimToNull turns a blank type into null, so a blank type is accepted; the check is a
      // case-sensitive substring test, e.g. "vmx-07" passes and "hcp0" is ignored.
      String typeValue = StringUtils.trimToNull(type.getTagValue());
      if (typeValue != null && !typeValue.contains("vmx")) {
         logger.debug("Ignoring virtual hardware of type {0}", typeValue);
         return false;
      }

      return true;
   }

   /**
    * Lists rather than sets, so an id referenced by several items or virtual systems appears once
    * per reference and is summed that many times in the capacity and file loops.
    */
   private static class VSResourceUsage {

      private final Collection<String> diskIds = new ArrayList<String>();
      private final Collection<String> fileIds = new ArrayList<String>();

      public Collection<String> getDiskIds() {
         return diskIds;
      }

      public void addDiskId(String diskId) {
         diskIds.add(diskId);
      }

      public Collection<String> getFileIds() {
         return fileIds;
      }

      public void addFileId(String fileId) {
         fileIds.add(fileId);
      }
   }

   /**
    * Returns the first hardware section that isSupported accepts, or null when the system has
    * none.
    */
   private VirtualHardwareSectionElement getHWElement(
      VirtualSystemElement virtualSystem) {

      List<VirtualHardwareSectionElement> hwElements =
         EnvelopeUtils.getSections(virtualSystem,
            VirtualHardwareSectionElement.class, false);

      // Use the first hardware section of a supported (vmx) type
      for (VirtualHardwareSectionElement hwElement : hwElements) {
         if (isSupported(hwElement)) {
            return hwElement;
         }
      }

      return null;
   }

   private VSResourceUsage gatherUsage(
      Collection<VirtualSystemElement> virtualSystemElements) {
      VSResourceUsage result = new VSResourceUsage();
      for (VirtualSystemElement virtualSystem : virtualSystemElements) {

         // A virtual system without a supported hardware section contributes no disk or file ids.
         VirtualHardwareSectionElement hwElement = getHWElement(virtualSystem);
         if (hwElement == null) {
            continue;
         }

         Collection<ItemElement> items = hwElement.getItems();
         for (ItemElement item : items) {
            String hostResource =
               StringUtils.trimToNull(item
                  .getElementValue(Constants.RASD_HOST_RESOURCE));
            if (hostResource == null) {
               continue;
            }
            // Items whose host resource matches none of the four prefixes are skipped.
            if (hostResource.startsWith(DISK_PREFIX)) {
               String diskId;
               diskId = hostResource.substring(DISK_PREFIX.length());
               result.addDiskId(diskId);
            } else if (hostResource.startsWith(DISK_PREFIX_LEGACY)) {
               String diskId;
               diskId = hostResource.substring(DISK_PREFIX_LEGACY.length());
               result.addDiskId(diskId);
            } else if (hostResource.startsWith(FILE_PREFIX)) {
               String fileId;
               fileId = hostResource.substring(FILE_PREFIX.length());
               result.addFileId(fileId);
            } else if (hostResource.startsWith(FILE_PREFIX_LEGACY)) {
               String fileId;
               fileId = hostResource.substring(FILE_PREFIX_LEGACY.length());
               result.addFileId(fileId);
            }
         }
      }

      return result;
   }

   /**
    * Grows the set of ids until no new parent is found, e.g. disk c with parent b, whose parent is
    * a: pass one adds b, pass two adds a, pass three adds nothing and the loop ends.
    */
   private Set<String> getDistinctWithAscendants(Collection<String> diskIds,
      Map<String, DiskSectionElement.DiskElement> idToDisk) {
      Set<String> result = new HashSet<String>(diskIds);

      while (true) {
         // Parents are collected in a separate set because adding to result while iterating over
         // it would throw ConcurrentModificationException.
         Set<String> toAdd = new HashSet<String>();
         for (String diskId : result) {
            DiskSectionElement.DiskElement disk = idToDisk.get(diskId);

            String parentDiskId = disk.getParentRef();
            if (parentDiskId != null && !result.contains(parentDiskId)) {
               toAdd.add(parentDiskId);
            }
         }

         if (toAdd.size() > 0) {
            result.addAll(toAdd);
         } else {
            break;
         }
      }

      return result;
   }

   @Override
   public OvfParamsResult queryOvfSync(OvfParamsContext ctx) {
      boolean unknownDownloadSize = false;
      long approxDownloadSize = 0;
      boolean unknownFlatDeploymentSize = false;
      long approxFlatDeploymentSize = 0;
      boolean unknownSparseDeploymentSize = false;
      long approxSparseDeploymentSize = 0;
      boolean hasDynamicDisks = false;

      Map<String, DiskElement> idToDisk = getDisks(ctx);
      Map<String, References.FileElement> idToFile = getFiles(ctx);

      Collection<VirtualSystemElement> virtualSystemElements =
         EnvelopeUtils.getVirtualSystemElements(ctx.getEnvelope());

      VSResourceUsage usage = gatherUsage(virtualSystemElements);

      Collection<String> diskIds = usage.getDiskIds();

      // This walks the raw id list, duplicates included, so capacity and populated size are added
      // once per reference.
      for (String diskId : diskIds) {
         DiskSectionElement.DiskElement diskElement = idToDisk.get(diskId);

         String capacityProperty = diskElement.getCapacityProperty();

         // We need to determine if the size will change
         // This determination is based on whether dynamic disks are present in
         // the package
         if (StringUtils.isNotBlank(capacityProperty)) {
            hasDynamicDisks = true;
         }

         // With a capacity property, capacity is the property value times the allocation unit;
         // otherwise it is the declared capacity in bytes.
         long capacityInBytes;
         if (StringUtils.isNotBlank(capacityProperty)) {
            long allocationUnit = diskElement.getAllocationUnit();
            capacityInBytes =
               getDynamicCapacity(capacityProperty, allocationUnit,
                  ctx.getProperties());
         } else {
            capacityInBytes = diskElement.getCapacityInBytes();
         }
         // An unknown capacity only sets the flag; the known capacities are still summed so the
         // sparse rule below can use partial sums.
         if (capacityInBytes != -1L) {
            approxFlatDeploymentSize += capacityInBytes;
         } else {
            unknownFlatDeploymentSize = true;
         }

         long populatedSize = diskElement.getPopulatedSize();
         if (populatedSize != -1L) {
            approxSparseDeploymentSize += populatedSize;
         } else {
            unknownSparseDeploymentSize = true;
         }
      }

      // Download size uses distinct ids plus every ancestor disk, so each disk file, including its
      // parents' files, is counted once.
      Set<String> distinctDiskIds = getDistinctWithAscendants(diskIds, idToDisk);

      for (String diskId : distinctDiskIds) {
         DiskSectionElement.DiskElement diskElement = idToDisk.get(diskId);

         String fileId = diskElement.getFileRef();
         // A disk with no file reference adds nothing to the download size.
         if (fileId != null) {
            FileElement fileElement = idToFile.get(fileId);
            long fileSize = fileElement.getSize();
            if (fileSize != -1) {
               approxDownloadSize += fileSize;
            } else {
               unknownDownloadSize = true;
            }
         }
      }

      Collection<String> fileIds = usage.getFileIds();
      // A directly referenced file counts once at its stored size toward download, and its size
      // times the uncompress factor toward both deployment sizes, e.g. a 100-byte gzip file adds
      // 100 and 200.
      for (String fileId : fileIds) {
         FileElement fileElement = idToFile.get(fileId);

         long fileSize = fileElement.getSize();
         if (fileSize != -1) {
            approxDownloadSize += fileSize;

            int uncompressFactor;
            if (fileElement.gzipCompression()) {
               uncompressFactor = GZIP_COMPRESSION_RATIO;
            } else {
               uncompressFactor = 1;
            }
            approxSparseDeploymentSize += fileSize * uncompressFactor;
            approxFlatDeploymentSize += fileSize * uncompressFactor;
         } else {
            // One file of unknown size makes all three totals unknown.
            unknownFlatDeploymentSize = true;
            unknownSparseDeploymentSize = true;
            unknownDownloadSize = true;
         }
      }

      SizeParams params = new SizeParams();
      if (!unknownDownloadSize) {
         params.setApproximateDownloadSize(approxDownloadSize);
      } else {
         params.setApproximateDownloadSize(UNKNOWN);
      }

      if (!unknownFlatDeploymentSize) {
         params.setApproximateFlatDeploymentSize(approxFlatDeploymentSize);
      } else {
         params.setApproximateFlatDeploymentSize(UNKNOWN);
      }

      // Example: two dynamic disks with populated sizes 500 and -1 give 500 rather than UNKNOWN;
      // without dynamic disks, or with a zero sum, the result is UNKNOWN.
      if (!unknownSparseDeploymentSize) {
         params.setApproximateSparseDeploymentSize(approxSparseDeploymentSize);
      } else if (hasDynamicDisks && approxSparseDeploymentSize > 0) {
         // With dynamic disks, a partially known sparse size is still reported
         params.setApproximateSparseDeploymentSize(approxSparseDeploymentSize);
      } else {
         params.setApproximateSparseDeploymentSize(UNKNOWN);
      }

      // Marks the size as variable whenever any referenced disk takes its capacity from a
      // property.
      params.setVariableDiskSize(hasDynamicDisks);

      // The type is derived from the params after all three sizes and the variable flag are set.
      String type = OvfCommons.getType(params);
      params.setType(type);

      OvfParamsResult result = new OvfParamsResult(params);
      return result;
   }

   /**
    * Looks for the first property whose name from createPropertyName equals "property-" plus the
    * id. A missing match or a value that Longs.tryParse cannot read returns -1. Otherwise the
    * value is scaled, e.g. "20" with an allocation unit of 1073741824 gives 21474836480.
    */
   private long getDynamicCapacity(String propertyId, long allocationUnit,
      List<Property> properties) {
      String prefixedPropertyId =
         "property-" + propertyId;

      Long value = null;
      for (Property property : properties) {
         String fqId =
            CustomizationUtils.createPropertyName(property.getId(),
               property.getClassId(), property.getInstanceId());
         if (prefixedPropertyId.equals(fqId)) {
            value = Longs.tryParse(property.getValue());
            break;
         }
      }
      if (value == null) {
         return -1L;
      } else {
         return value * allocationUnit;
      }
   }

   /**
    * Names CustomizationConfigHandler as this handler's single query dependency.
    */
   @Override
   public Collection<Class<? extends ConfigHandler>> getQueryDependsOn() {
      return Collections
         .<Class<? extends ConfigHandler>> singleton(CustomizationConfigHandler.class);
   }

}
