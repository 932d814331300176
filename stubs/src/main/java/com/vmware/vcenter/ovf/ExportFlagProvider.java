// Stand-in for the vAPI binding provider interface com.vmware.vcenter.ovf.ExportFlagProvider (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.server.AsyncContext;
import java.util.List;

public interface ExportFlagProvider {
   void list(AsyncContext<List<ExportFlagTypes.Info>> asyncContext);
}
