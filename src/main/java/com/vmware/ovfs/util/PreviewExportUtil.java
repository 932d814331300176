package com.vmware.ovfs.util;

import com.vmware.ovfs.OvfExportContext;
import com.vmware.ovfs.OvfExportResult;
import com.vmware.ovfs.activities.state.OvfTransferItem;
import com.vmware.vcenter.ovf.ExportSessionTypes;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for retrieving what will be exported in the OVF package.
 *
 * The list follows the "standard" OVF package structure, i.e. OVF descriptor
 * should be first file, all other files in arbitrary order, and manifest
 * should be last
 */
public class PreviewExportUtil {

   /**
    * Static method which prepares the list of the preview exported files.
    * @param exportContext The context of the ongoing export for which the
    * preview is being requested.
    * @param exportResult The current result of the export activity. This will
    * contain the selected resources which will be exported.
    * @return The list of the export file names
    */
   public static List<ExportSessionTypes.PreviewFile> getFiles(
      OvfExportContext exportContext,
      OvfExportResult exportResult
   ) {

      List<OvfTransferItem> transferItems = exportResult.getTransferItems();
      // The +2 is for the descriptor and manifest entries. Items holding several files make the
      // list grow past this.
      List<ExportSessionTypes.PreviewFile> previewFiles = new ArrayList<>(transferItems.size() + 2);

      String vAppTreeName = exportContext.getTree().getName();

      // For a tree named "web", this gives web.ovf, then the item hrefs, then web.mf.
      previewFiles.add(createOvfDescriptorPreviewFile(vAppTreeName));

      for (OvfTransferItem transferItem : transferItems) {
         List<OvfTransferItem.OvfFileItem> fileItems = transferItem.getFileItems();
         for (OvfTransferItem.OvfFileItem fileItem : fileItems) {
            String name = fileItem.getHref();
            ExportSessionTypes.PreviewFile previewFile = new ExportSessionTypes.PreviewFile();
            previewFile.setName(name);
            previewFiles.add(previewFile);
         }
      }

      // Reads the same tree name again, so the manifest and descriptor always share a base name.
      previewFiles.add(createManifestPreviewFile(exportContext.getTree().getName()));

      return previewFiles;
   }

   /**
    * Creates preview file representing the OVF the descriptor. By default, the
    * file is named as descriptor.ovf; if entity name is provided, the file
    * is named as $entityName.ovf
    * @param entityName The name of the entity on which export is requested.
    * @return The descriptor preview file.
    */
   private static ExportSessionTypes.PreviewFile createOvfDescriptorPreviewFile(String entityName) {
      ExportSessionTypes.PreviewFile descriptorPreviewFile = new ExportSessionTypes.PreviewFile();
      if (StringUtils.isNotEmpty(entityName)) {
         descriptorPreviewFile.setName(entityName + ".ovf");
      } else {
         descriptorPreviewFile.setName("descriptor.ovf");
      }

      return descriptorPreviewFile;
   }

   /**
    * Creates preview file representing the OVF manifest. By default, the file
    * is named as descriptor.mf; if entity name is provided, the file is named
    * as $entityName.mf
    */
   private static ExportSessionTypes.PreviewFile createManifestPreviewFile(String entityName) {
      ExportSessionTypes.PreviewFile manifestPreviewFile = new ExportSessionTypes.PreviewFile();
      if (StringUtils.isNotEmpty(entityName)) {
         manifestPreviewFile.setName(entityName + ".mf");
      } else {
         manifestPreviewFile.setName("descriptor.mf");
      }

      return manifestPreviewFile;
   }

}
