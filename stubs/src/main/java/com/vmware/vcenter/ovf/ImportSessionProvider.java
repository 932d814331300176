// Stand-in for the vAPI binding provider interface com.vmware.vcenter.ovf.ImportSessionProvider (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.server.AsyncContext;
import java.util.List;

public interface ImportSessionProvider {
   void createForResourcePool(String clientToken, String resourcePoolId, String hostId, String folderId, Structure spec, AsyncContext<String> asyncContext);
   void get(String id, AsyncContext<ImportSessionTypes.Info> asyncContext);
   void tryInstantiate(String id, List<Structure> ovfParameters, AsyncContext<ImportSessionTypes.OvfValidationResult> asyncContext);
   void instantiate(String id, List<Structure> ovfParameters, AsyncContext<Void> asyncContext);
   void delete(String id, AsyncContext<Void> asyncContext);
   void preview(String ovfDescriptor, AsyncContext<ImportSessionTypes.Preview> asyncContext);
   void progress(String id, long progress, AsyncContext<Void> asyncContext);
}
