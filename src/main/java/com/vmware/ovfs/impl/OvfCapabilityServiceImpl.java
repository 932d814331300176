/*
 * Exposes the capability query as an asynchronous provider endpoint. It passes the server id to
 * OvfCapabilityManagerImpl and sets the returned info on the context within the same call.
 */
package com.vmware.ovfs.impl;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.ovf.CapabilityProvider;
import com.vmware.vcenter.ovf.CapabilityTypes;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of OVF Capabilities service.
 */
public class OvfCapabilityServiceImpl implements CapabilityProvider {
   private static final Logger logger = LoggerHelper.getLogger(OvfCapabilityServiceImpl.class.getName());
   private OvfCapabilityManagerImpl ovfCapabilityManager;

   @Autowired
   public OvfCapabilityServiceImpl(OvfCapabilityManagerImpl ovfCapabilityManager){
      this.ovfCapabilityManager = ovfCapabilityManager;
   }

   @Override
   public void get(final String serverId, final AsyncContext<CapabilityTypes.CapabilityInfo> context) {
      // The null check keeps the trace message readable when no server id is given.
      logger.trace("Listing capabilities for server: {0}", serverId == null ? "null" : serverId);
      // An InvalidArgument thrown for a non-matching server id leaves this method, so setResult is
      // not reached.
      final CapabilityTypes.CapabilityInfo capabilitiesInfo = ovfCapabilityManager.get(serverId);

      logger.trace("Server OVF capabilities: {0}", capabilitiesInfo);
      context.setResult(capabilitiesInfo);
   }
}
