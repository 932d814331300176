// Stand-in for vCenter's vService manager: the vService providers registered in vCenter.
package com.vmware.vcenter.stub;

import java.util.ArrayList;
import java.util.List;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.binding.vsm.ProviderInfo;

final class VService extends Endpoint {

   final List<ProviderInfo> providers = new ArrayList<>();

   VService() {
      super("vsm-stub");
   }

   @Override
   String typeOf(ManagedObjectReference ref) {
      return "vsmMgmtApi".equals(ref.getValue()) ? "VServiceManager" : null;
   }

   /** queryProviders: the providers registered with the vService manager. */
   @Override
   synchronized Object call(ManagedObjectReference ref, String method, Object[] args) {
      if (typeOf(ref) == null || !"queryProviders".equals(method)) {
         throw new NotSupported(ref + "." + method + " is not supported");
      }
      return providers.stream().map(Server::copy).toArray(ProviderInfo[]::new);
   }
}
