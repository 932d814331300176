/*
 * Serves the export flag list by asking the injected OvfManagerImpl for it and handing that list
 * directly to the asynchronous context, with no filtering here.
 */
package com.vmware.ovfs.impl;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.ovf.ExportFlagProvider;
import com.vmware.vcenter.ovf.ExportFlagTypes;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * OVF Export Flag service implementation.
 */
public class OvfExportFlagServiceImpl implements ExportFlagProvider {

   private static final Logger logger = LoggerHelper.getLogger(OvfExportFlagServiceImpl.class.getName());

   /**
    * Field injection leaves ovfManager null until the container fills it. Calling list on an
    * instance created with new would fail.
    */
   @Autowired
   private OvfManagerImpl ovfManager;

   @Override
   public void list(final AsyncContext<List<ExportFlagTypes.Info>> context) {
      logger.trace("Listing export flags");
      List<ExportFlagTypes.Info> exportFlags = ovfManager.getExportFlags();
      context.setResult(exportFlags);
   }
}
