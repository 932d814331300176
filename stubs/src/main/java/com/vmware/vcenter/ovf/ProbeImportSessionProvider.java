// Stand-in for the vAPI binding provider interface com.vmware.vcenter.ovf.ProbeImportSessionProvider (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.server.AsyncContext;
import java.util.List;

public interface ProbeImportSessionProvider {
   void createProbeImportSession(String clientToken, Structure spec, AsyncContext<String> asyncContext);
   void get(String id, AsyncContext<ProbeImportSessionTypes.Info> asyncContext);
   void tryInstantiate(String id, List<Structure> ovfParameters, AsyncContext<ImportSessionTypes.OvfValidationResult> asyncContext);
   void delete(String id, AsyncContext<Void> asyncContext);
}
