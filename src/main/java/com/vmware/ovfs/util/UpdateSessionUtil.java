package com.vmware.ovfs.util;

import com.vmware.content.library.item.updatesession.FileTypes;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.util.TransferServiceUtil.TransferProgressSummary;
import com.vmware.transfer.TransferStatus;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.List;

/**
 * Progress of the files of a content library item update session.
 */
public class UpdateSessionUtil {
   private static final Logger logger = LoggerHelper.getLogger(UpdateSessionUtil.class);

   /**
    * @return whether all files are transferred, and the average transfer
    *         progress (0 - 100) of the files
    * @throws com.vmware.vapi.std.errors.Error if a file is in error state
    */
   public static TransferProgressSummary getUpdateSessionProgress(List<FileTypes.Info> files) {
      // For empty transfer, behave as if it is complete
      if (files.isEmpty()) {
         // This also keeps the average below from dividing by zero.
         return new TransferProgressSummary(true, 100);
      }
      boolean allDone = true;
      int progress = 0;
      for (FileTypes.Info file : files) {
         // One file in error state fails the whole summary, even if the other files are done.
         if (TransferStatus.ERROR.equals(file.getStatus())) {
            logger.error("Update session file {0} is in error state: {1}", file.getName(), file);
            throw VapiErrorBuilder.build(InternalServerError.class,
                  MessageKeys.unexpected_error_library_item_file_is_in_error_state, file.getName());
         }
         if (TransferStatus.DONE.equals(file.getStatus())) {
            // A finished file counts as a full 100, whatever its byte count says.
            progress += 100;
         } else {
            allDone = false;
            progress += TransferServiceUtil.getTransferProgress(file.getSize(), bytesTransferred(file));
         }
      }
      // This is an integer average, truncated: two done files and one at 50 give (100 + 100 + 50)
      // / 3 = 83.
      return new TransferProgressSummary(allDone, progress / files.size());
   }

   /**
    * @return whether a file still waits for its data transfer to start
    */
   public static boolean isQueuing(List<FileTypes.Info> files) {
      for (FileTypes.Info file : files) {
         if (TransferStatus.WAITING.equals(file.getStatus())) {
            return true;
         }
      }
      return false;
   }

   /**
    * Is there progress between the files of the last poll and the new ones? A
    * file missing from the last poll, or whose status changed, counts as
    * progress.
    */
   public static boolean hasProgress(List<FileTypes.Info> files, List<FileTypes.Info> newFiles) {
      // Only a growing file count short-cuts here. Files dropped since the last poll are not
      // detected, because the loop looks up new files by name only.
      if (files.size() < newFiles.size()) {
         return true;
      }
      for (FileTypes.Info newFile : newFiles) {
         FileTypes.Info file = getFile(files, newFile.getName());
         if (file == null) {
            return true;
         }
         // A file whose last status was null always counts as progress, even when the new status
         // is null too.
         if (file.getStatus() == null || !file.getStatus().equals(newFile.getStatus())) {
            return true;
         }
         // With an unchanged status, only a rise in bytes counts. A missing byte count reads as 0.
         if (bytesTransferred(file) < bytesTransferred(newFile)) {
            return true;
         }
      }
      return false;
   }

   private static long bytesTransferred(FileTypes.Info file) {
      Long bytes = file.getBytesTransferred();
      return bytes == null ? 0 : bytes;
   }

   private static FileTypes.Info getFile(List<FileTypes.Info> files, String name) {
      for (FileTypes.Info file : files) {
         if (name.equals(file.getName())) {
            return file;
         }
      }
      return null;
   }
}
