// Stand-in for the vAPI binding provider interface com.vmware.vcenter.ovf.ExportSessionProvider (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.server.AsyncContext;

public interface ExportSessionProvider {
   void create(String clientToken, ExportSessionTypes.SourceInfo source, Structure params, AsyncContext<String> asyncContext);
   void get(String id, AsyncContext<ExportSessionTypes.Info> asyncContext);
   void delete(String id, AsyncContext<Void> asyncContext);
   void progress(String id, long progress, AsyncContext<Void> asyncContext);
   void preview(ExportSessionTypes.SourceInfo source, Structure params, AsyncContext<ExportSessionTypes.Preview> asyncContext);
}
