// Stand-in for the vAPI binding provider interface com.vmware.vcenter.ovf.ImportFlagProvider (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.server.AsyncContext;
import java.util.List;

public interface ImportFlagProvider {
   void list(String rpId, AsyncContext<List<ImportFlagTypes.Info>> asyncContext);
}
