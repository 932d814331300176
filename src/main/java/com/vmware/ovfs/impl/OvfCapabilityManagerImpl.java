/*
 * Answers capability queries for a single server. The GUID of the vCenter reached through a
 * borrowed VIM handle is fetched on the first call and cached. Each request's GUID is compared to
 * it, ignoring case. A match yields a fixed capability answer, and a mismatch raises an
 * InvalidArgument error.
 */
package com.vmware.ovfs.impl;

import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.OvfCapabilityManager;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.CapabilityTypes;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <p>
 * OvfCapabilityManager implementation
 * </p>
 */
@Component
public class OvfCapabilityManagerImpl implements OvfCapabilityManager {
   private static final Logger logger = LoggerHelper.getLogger(OvfCapabilityManagerImpl.class);

   private VcVimHandleFactory vcVimHandleFactory;
   /**
    * Volatile, so a GUID written by one request thread is seen by the others. Two threads may both
    * find it null and each fetch it, with the later write replacing the earlier.
    */
   private volatile String cachedServerGuid = null;

   @Autowired(required = true)
   public OvfCapabilityManagerImpl(VcVimHandleFactory vcVimHandleFactory) {
      this.vcVimHandleFactory = vcVimHandleFactory;
   }

   @Override
   @SneakyThrows
   public CapabilityTypes.CapabilityInfo get(String serverGuid) {
      // This method assumes that it will be run on the same platform as the vc
      // hosting the VDCS
      if (cachedServerGuid == null) {
         // Try-with-resources closes the borrowed handle even if getServerGuid throws.
         // SneakyThrows lets checked exceptions from borrow or close escape without a throws
         // clause.
         try (VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()){
            cachedServerGuid = vcVimHandle.getServerGuid();
         }
         logger.info("cached server guid value {0}", cachedServerGuid);
      }

      // A null request GUID never equals a non-null cached one, so it is rejected. The message
      // then shows it as the text null.
      if (!StringUtils.equalsIgnoreCase(cachedServerGuid, serverGuid)) {
         throw new VapiErrorBuilder(InvalidArgument.class)
                 .append(MessageKeys.invalid_server_id, serverGuid == null ? "null" : serverGuid)
                 .build();
      }

       final CapabilityTypes.CapabilityInfo capabilityInfo = new CapabilityTypes.CapabilityInfo();
       // The answer is fixed: OVA import is reported as supported and OVA export as not.
       capabilityInfo.setExportOva(false);
       capabilityInfo.setImportOva(true);
       return capabilityInfo;
   }
}
