// Stand-in for the vAPI binding provider interface com.vmware.vcenter.vdcs.VAppStartupProvider (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.server.AsyncContext;

public interface VAppStartupProvider {
   void getByVm(String vm, AsyncContext<VAppStartupModel> asyncContext);
   void updateByVm(String vm, VAppStartupModel spec, AsyncContext<Void> asyncContext);
   void get(String vApp, AsyncContext<VAppStartupModel> asyncContext);
   void update(String vApp, VAppStartupModel spec, AsyncContext<Void> asyncContext);
}
