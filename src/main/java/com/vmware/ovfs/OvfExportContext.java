package com.vmware.ovfs;

import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.vim.binding.vim.HttpNfcLease;

import java.util.List;

/**
 * Export context for OVF instantiation.
 */
public interface OvfExportContext {

   EnvelopeElement getEnvelope();

   /**
    * Tree of vApp and VM specs for the export. Its iterator yields slash-separated node paths.
    */
   VAppTree getTree();

   /**
    * Export flags, which hasExportFlag checks one at a time.
    */
   List<String> getFlags();

   boolean hasExportFlag(final String wantedFlag);

   /**
    * Given an import key, returns the device URL in the lease that corresponds
    * to it.
    *
    * @param importKey
    *           import key to find
    * @return a device URL that matches the import key
    */
   HttpNfcLease.DeviceUrl getDeviceUrl(final String importKey);

   /**
    * Records a mapping between a filename in the http-nfc returned by
    * parseOvfNfc and a filename in the OVF file.
    *
    * @param vsOvfId
    *           ovf id of VirtualSystem in the OVF file.
    * @param nvramFileId
    *           filename in the http-nfc returned by parseOvfNfc.
    */
   void recordVsOvfIdToNvramFileId(String vsOvfId, String nvramFileId);

   /**
    * Returns the filename in the http-nfc that should be exported for the given
    * nvram filename in the OVF file.
    */
   String getNvramFileId(final String fileId);

}
