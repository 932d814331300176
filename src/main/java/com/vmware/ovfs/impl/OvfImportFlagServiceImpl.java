/*
 * Answers a vAPI request for the import flags that apply to a target by building the target
 * description and asking the Spring-injected OVF manager.
 */
package com.vmware.ovfs.impl;

import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.ovf.ImportFlagProvider;
import com.vmware.vcenter.ovf.ImportFlagTypes;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class OvfImportFlagServiceImpl implements ImportFlagProvider {
   private static final Logger logger = LoggerHelper.getLogger(OvfImportFlagServiceImpl.class.getName());

   @Autowired
   private OvfManagerImpl ovfManager;

   @Override
   public void list(String rpId, AsyncContext<List<ImportFlagTypes.Info>> asyncContext) {
      logger.trace("Listing export flags");
      TargetInfo targetInfo;
      // A resource pool id makes that pool the target; a null id uses a probe target, so flags can
      // be listed without naming a pool.
      if (rpId != null) {
         targetInfo = TargetInfo.resourcePool(rpId);
      } else {
         targetInfo = TargetInfo.probe();
      }
      List<ImportFlagTypes.Info> flags = ovfManager.getImportFlags(targetInfo);
      asyncContext.setResult(flags);
   }
}
