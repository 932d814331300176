// Stand-in for the vAPI binding provider interface com.vmware.vcenter.vdcs.VirtualMachineProvider (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.server.AsyncContext;

public interface VirtualMachineProvider {
   void get(String vm, AsyncContext<Structure> asyncContext);
}
