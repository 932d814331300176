/*
 * Converts datastore locations between forms: a datastore URI into a bracketed "[name] path" plus
 * its datacenter, a datastore reference into its URL, and a bracketed path into a slash-prefixed
 * relative path. The first two query vCenter inventory through a VIM handle; the last is pure
 * string work.
 */
package com.vmware.ovfs.util;

import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.activities.state.ResolvedPath;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

public class DatastoreUtil {

   private static final Logger logger = LoggerHelper.getLogger(DatastoreUtil.class);

   public static void findDatastore(VcVimHandle vimHandle, URI datastoreUri,
      ResolvedPath resolvedPath) {
      // Waits for the full datacenter list before scanning; every datastore of every datacenter is
      // then checked in turn.
      Future<List<ManagedObjectReference>> datacenters =
         vimHandle.getInventory().getDatacenters();
      List<ManagedObjectReference> datacenterRefs = null;
      try {
         datacenterRefs = datacenters.get();
      } catch (InterruptedException | ExecutionException e) {
         // Interruption restores the thread's interrupt flag before wrapping; execution failures
         // are rethrown with their cause unwrapped.
         if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
         } else {
            throw new RuntimeException(e.getCause());
         }
      }
      for (ManagedObjectReference datacenterRef : datacenterRefs) {
         Datacenter datacenter =
            vimHandle.getSvc().getStubFactory().getDatacenter(datacenterRef);
         ManagedObjectReference[] datastoreRefs = datacenter.getDatastore();
         for (ManagedObjectReference datastoreRef : datastoreRefs) {
            Datastore datastore =
               vimHandle.getSvc().getStubFactory().getDatastore(datastoreRef);
            Datastore.Summary dsSummary = datastore.getSummary();
            String dsUrlPath = URI.create(dsSummary.getUrl()).getPath();
            // Match is a prefix test on URL paths: with datastore URL path /a/ds1/ and URI path
            // /a/ds1/vm/x.ovf, filename becomes vm/x.ovf.
            if (datastoreUri.getPath().startsWith(dsUrlPath)) {
               String filename =
                  datastoreUri.getPath().substring(dsUrlPath.length());
               // e.g. mgmt-VM-testnode4/mgmt-VM-testnode4.ovf
               // [datastore1] mgmt-VM-testnode4/mgmt-VM-testnode4.ovf
               resolvedPath.setPath("[" + dsSummary.getName() + "] " + filename);
               // The first matching datastore wins and stops the search.
               resolvedPath.setDatacenterRef(datacenterRef);
               return;
            }
         }
      }
      // With no match the method only logs; resolvedPath keeps whatever values it had and the
      // caller receives no error.
      logger.error("Datastore not found for URI {}", datastoreUri);
   }

   /**
    * Utility to fetch the datastore URL (e.g https://host1/folder/path).
    *
    * @param vcVimHandleFactory the factory to borrow a VC handle from
    * @param dsMoref the datastore reference
    * @return the datastore URL
    */
   @SneakyThrows
   public static String getDatastoreUrl(VcVimHandleFactory vcVimHandleFactory, ManagedObjectReference dsMoref) {
      // try-with-resources closes the borrowed handle on every exit, including the NotFound throw.
      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         Datastore datastore = vcHandle.getInventory().getDatastore(dsMoref);
         // A missing datastore is reported as a vAPI NotFound error carrying the reference.
         if (datastore == null) {
            logger.error("Unable to find datastore {} in inventory", dsMoref);
            throw new VapiErrorBuilder(NotFound.class).append(MessageKeys.object_not_found, dsMoref).build();
         }
         return datastore.getInfo().getUrl();
      }
   }

    /**
    * Returns the file path on the datastore according to DatastoreName/RelativeFilePath.
    *
    * @param filePathOnDatastore The input in the following format:
    *                            "["DatastoreName"] RelativeFilePath": e.g "[vsanDatastore] ovfs-device-discovery/basicDefaultVapp-disk1.vmdk"
    * @return the relative file path prefixed with "/"
    */
   public static String getRelativeFilePath(String filePathOnDatastore) {
      final String filePathSeparator = "] ";
      // Only the first "] " counts: for "[ds] a/b.vmdk" the index is 3, the substring starts at 5,
      // and the result is "/a/b.vmdk".
      final int separatorIndex = filePathOnDatastore.indexOf(filePathSeparator);
      // This check runs only when assertions are enabled.
      assert(separatorIndex != -1);

      // Skip the first ']' and the following space in the string.
      final String fileRelativePathOnDatastore = filePathOnDatastore.substring(separatorIndex + filePathSeparator.length());

      return "/" + fileRelativePathOnDatastore;

   }

}
