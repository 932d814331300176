// Stand-in for the vAPI binding provider interface com.vmware.vcenter.ovf.CapabilityProvider (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.server.AsyncContext;

public interface CapabilityProvider {
   void get(String serverId, AsyncContext<CapabilityTypes.CapabilityInfo> asyncContext);
}
